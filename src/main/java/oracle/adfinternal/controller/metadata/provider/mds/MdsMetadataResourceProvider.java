/*
 * Loads controller metadata resources from MDS metadata objects by parsing each object's DOM into
 * a MetadataResourceXmlImpl. Parsed results are kept at two levels: a per-request map from
 * resource name to resource list, held in the JSF request map, and a client object attached to
 * each metadata object. Immutable lookups run getResources or getBootstrapResources, then
 * loadUnmutableMetadataResources, getMetadataObjects, getMDSCachedResourceOrParse and
 * parseResource. Mutable lookups run getMutableResourceImpl and getMutableMetadataObject. When
 * change detection is on, the MO keys found for each document are recorded in a session-scoped
 * MOKeyCache, and detectChanges checks them against the MDS session at most once per request.
 */
package oracle.adfinternal.controller.metadata.provider.mds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.MetadataResourceProvider;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.metadata.model.mds.MdsMetadataResource;
import oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;
import oracle.adfinternal.controller.util.diagnostic.Dumpable;
import oracle.dfw.dump.DumpWriter;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOKey;
import oracle.mds.core.MOReference;
import oracle.mds.core.MOResolver;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.ValidationException;
import oracle.mds.core.ValidationType;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.mopart.MOPart;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;

/**
 * MetadataResource provider that obtains the metadata via mds.
 */
public class MdsMetadataResourceProvider 
  implements MetadataResourceProvider, Dumpable
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(MdsMetadataResourceProvider.class);

  /**
   * When false, every getResources and getBootstrapResources call reloads from MDS and never reads
   * or fills the request cache; it defaults to true when the system property is absent.
   */
  private boolean mCacheMdsObjects;
  /**
   * When true, every metadata object fetched, mutable or not, is validated with ALL_VALIDATION,
   * and a failure surfaces as a ControllerException.
   */
  private boolean mMdsValidate;
  /**
   * Client-object key under which a parsed resource is attached to its MetadataObject;
   * parseResource writes it and getMDSCachedResourceOrParse reads it back.
   */
  private static final String RESOURCE_KEY = "__adfc.metadata.resource";
  
  public MdsMetadataResourceProvider()
  {
    Utils.logMethodInvoke(LOG);

    // Check if the JVM has a property that disables the use of the ADFc metadata cache
    mCacheMdsObjects = 
        Boolean.parseBoolean(InternalConstants.getSystemProperty(ControllerSystemProperty.MDS_CACHE_ON,
            "true"));

    // Obtain the value of the parameter that enables validation of the metadata files against the grammar definition.
    mMdsValidate = ((Boolean) ControllerConfig.getProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION)).booleanValue();
    // The non-default setting, caching off, is logged at info so it shows at normal log levels;
    // the default is logged only at fine.
    if(mCacheMdsObjects)
    {
      LOG.fine("CACHE_MDS_OBJECTS_SETTING", Boolean.toString(mCacheMdsObjects));
    }
    else
    {
      LOG.info("CACHE_MDS_OBJECTS_SETTING", Boolean.toString(mCacheMdsObjects));
    }
  }


  @Override
  public List<MetadataResource> getResources(String resourceName)
  {
    ParsingConfig config = new ParsingConfigImpl(resourceName);
    return getResources(config);
  }

  /**
   * The request cache is used only when caching is on and the config does not ask to preserve the
   * DOM, so preserve-DOM requests always parse afresh. A cache hit returns the very list stored
   * earlier in this request. Wildcard is false, so a missing document other than the two
   * adfc-config paths raises a ControllerException.
   */
  private List<MetadataResource> getResources(ParsingConfig config)
  {
    String resourceName = config.getResourceName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO,new String[]{resourceName});

    // Create the list of resources to be returned..
    List<MetadataResource> resources = new LinkedList<MetadataResource>();
    
    // Get the current controller context.
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();

    try
    {
      LOG.fine("ADFc: getResources(" + resourceName + ")");
      if(mCacheMdsObjects == true && !config.isPreserveDOM())
      {
        timer.start();
        // Check the cache...
        RequestCache cache = getRequestCache();
        if(cache != null)
        {
          List<MetadataResource> result = cache.getResources(resourceName);
          if (result != null)
          {
            return result;
          }
          // Resources are appended to the local list, which is then stored by reference, so later
          // callers in this request share this same list object.
          loadUnmutableMetadataResources(adfcContext, config, resources, false);
          // An empty list is cached too, for example for a missing adfc-config.xml, so repeated
          // lookups in one request do not go back to MDS.
          cache.putResources(resourceName,resources);
        }
        else
        {
          // No request map is available, so the result is loaded but cannot be remembered for this
          // request.
          loadUnmutableMetadataResources(adfcContext, config, resources, false);
        }
      }
      else
      {
        loadUnmutableMetadataResources(adfcContext, config, resources, false);
      }
      timer.stop();
    }
    finally
    {
      // Runs on every exit, including the early return on a cache hit that skips timer.stop().
      timer.cleanup();
    }

    return resources;
  }


  /**
   * Loads the bootstrap resources, using the request cache when caching is enabled.
   */
  @Override
  public List<MetadataResource> getBootstrapResources(String resourceName)
  {
    // Unlike getResources, this path ignores preserve-DOM because loadResources builds its own
    // default config. It shares the same request cache keyed by name, so a bootstrap load and a
    // regular load of one name in a request reuse each other's list.
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO,new String[]{resourceName});
    List<MetadataResource> result = Collections.emptyList();

    // Get the current controller context.
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();

    try
    {
      if(mCacheMdsObjects)
      {
        timer.start();
        // Check the cache...
        RequestCache cache = getRequestCache();
        if(cache != null)
        {
          result = cache.getResources(resourceName);
          if (result == null)
          {
            result = loadResources(adfcContext, resourceName);
            cache.putResources(resourceName, result);
          }
        }
        else
        {
          result = loadResources(adfcContext, resourceName);
        }
      }
      else
      {
        result = loadResources(adfcContext, resourceName);
      }
      
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }

    return result;
  }


  /**
   * Lazily creates one RequestCache per request under a fixed request-map key. It returns null
   * when there is no request map or when reading or creating the entry throws, and callers then
   * load without caching.
   */
  private RequestCache getRequestCache()
  {
    RequestCache cache = null;
    Map request = JsfInterface.getInstance().getRequestMap();
    try
    {
      // Check the cache...
      if (request != null)
      {
        cache = (RequestCache) request.get("oracle.adf.controller.metadataCache");
        if (cache == null)
        {
          cache = new RequestCache();
          request.put("oracle.adf.controller.metadataCache", cache);
        }
      }
    }
    catch (Exception exp)
    {
      // A value of another type under the key fails the cast and lands here; storing null lets the
      // next call find nothing and create a fresh cache.
      cache = null;
      request.put("oracle.adf.controller.metadataCache", cache); 
    }
    return cache;
  }

  /**
   * Finds the MOKeyCache in this order: request map, then session map, then a new one. A session
   * copy is mirrored into the request map so later calls in the same request stop at the first
   * lookup. It returns null only when there is no FacesContext, and a value of another type under
   * the key is replaced.
   */
  private MOKeyCache getMOKeyCache()
  {
    FacesContext context = FacesContext.getCurrentInstance();
    if (context == null) return null;
    ExternalContext eContext = context.getExternalContext();
    Map request = eContext.getRequestMap();

    Object result = request.get("oracle.adf.controller.moKeyCache");
    if (result instanceof MOKeyCache) return (MOKeyCache) result;
    
    Map session = eContext.getSessionMap();
    result = session.get("oracle.adf.controller.moKeyCache");
    if (result instanceof MOKeyCache)
    {
      request.put("oracle.adf.controller.moKeyCache", result);
      return (MOKeyCache) result;
    }

    MOKeyCache cache = new MOKeyCache();
    session.put("oracle.adf.controller.moKeyCache", cache);
    request.put("oracle.adf.controller.moKeyCache", cache);
    return cache;
  }



  /**
   * Always returns a new list, which may be empty, built with a default ParsingConfig for the
   * name.
   */
  private List<MetadataResource> loadResources(AdfcContext adfcContext,String resourceName)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_RESOURCE);
    try
    {
      timer.start();

      List<MetadataResource> resourceList = new LinkedList<MetadataResource>();
      
      ParsingConfig config = new ParsingConfigImpl(resourceName);
      loadUnmutableMetadataResources(adfcContext,config,  resourceList, false);
      
      timer.stop();
      return (resourceList);
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Appends to the caller-supplied list, one entry per metadata object in resolver order. Objects
   * whose DOM is null yield null from the parse and are skipped, so the list can hold fewer
   * entries than there were objects. The wildcard flag only decides whether missing metadata is
   * tolerated.
   */
  private void loadUnmutableMetadataResources(AdfcContext adfcContext,ParsingConfig config,
      List<MetadataResource> resourceList, boolean wildcard)
  {
    String resourceName = config.getResourceName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[] {resourceName});
    try
    {
      timer.start();
      LOG.fine("ADFc: loadUnmutableMetadataResources(" + resourceName + ")");
      Collection<MetadataObject> mos = getMetadataObjects(adfcContext, resourceName, wildcard);
      for (MetadataObject mo : mos)
      {
        MetadataResource resource = getMDSCachedResourceOrParse(config, mo);
        if(resource != null)
        {
          resourceList.add(resource);
        }
      }
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }
  }


  /**
   * Rereads both flags. It does not clear request caches or resources already attached to metadata
   * objects, so those stay in use until they are replaced.
   */
  @Override
  public void reinitialize()
  {
    Utils.logMethodInvoke(LOG);
    // Check if the JVM has a property that disables the use of the ADFc metadata cache
    mCacheMdsObjects = 
        Boolean.parseBoolean(InternalConstants.getSystemProperty(ControllerSystemProperty.MDS_CACHE_ON,
        "true"));
    String value = ControllerConfig.getCurrentProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION);
    mMdsValidate = ((Boolean) ControllerConfig.getDefaultedProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION, value))
        .booleanValue();
  }
  
  
  /**
   * Resolves every metadata object for the name, validates each one when enabled, and, if change
   * detection is active, records their keys under the name for detectChanges. Missing metadata is
   * tolerated for the two adfc-config paths and for wildcard lookups; those fall through to an
   * empty list with no keys recorded. detectChanges then treats such a name as changed.
   */
  private Collection<MetadataObject> getMetadataObjects(AdfcContext adfcContext, String documentName, boolean wildcard)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_MO, new String[] {documentName});
    TimedEvent event = LogUtils.createTimedEvent(TimedEventKey.FETCH_METADATA, LOG, timer, new Object[0]);
    if (event.isEnabled())
      event.addContext(TimedEvent.CONTEXT.DOCUMENT, documentName);
    try
    {
      event.start();
      MDSSession session = (MDSSession) ADFContext.findCurrent().getMDSSessionAsObject();
 
      Collection<MetadataObject> mos = MOResolver.getMetadataObjects(documentName, session);
      // Immutable placeholder; it is replaced whenever objects exist, and when there are none the
      // loop below adds nothing to it.
      Set<MOKey> keys = Collections.emptySet();

      if (mos == null || mos.size() == 0)
      {
        mos = Collections.emptyList();
        LOG.warning("NO_MOS_FOUND",documentName);
      }
      else
      {
        keys = new HashSet<MOKey>(mos.size());
        LOG.fine("ADFc: getMetadataObjects(" + documentName + "): " + mos.size()
          + " MO(s) found by calling MOResolver.getMetadataObjects().");
      }

      for (MetadataObject mo : mos)
      {
        keys.add(mo.getMOKey());
        if (mMdsValidate)
          mo
            .validate(session, new ValidationType[] { ValidationType.ALL_VALIDATION });
      }

      if (adfcContext.getControllerState().shouldDetectChanges(adfcContext,
        false))
      {
        // An empty key set is recorded when the resolver found nothing, which detectChanges also
        // treats as changed.
        MOKeyCache cache = getMOKeyCache();
        if (cache != null)
          cache.putMOKeys(documentName, keys);
      }
      event.stop();
      return mos;
    }
    catch (ReferenceException ref)
    {
      throw new ControllerException(ref);
    }
    catch (MetadataNotFoundException mnfex)
    {
      // NOTE: optional resources are allowed to be missing
      if (!documentName.equals("/META-INF/adfc-config.xml") &&
            !documentName.equals("/WEB-INF/adfc-config.xml") &&
              !wildcard)
      {
        ControllerException ce =
          new ControllerException(
            ExceptionKey.METADATA_NOT_FOUND, mnfex, new Object[] { documentName });
        // Diagnostics go on both the current and the root view port before the incident is
        // reported and the exception is thrown.
        Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.EXCEPTION_MESSAGE,
          mnfex.getMessage());
        Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.REQUESTED_RESOURCE_NAME,
          documentName);
        Utils.addDiagInfoToCurrentRootViewPort(adfcContext,DiagnosticValue.REQUESTED_RESOURCE_NAME,
          documentName);
        LogUtils.reportIncident(LOG, ce);
        throw ce;
      }
      else
        LOG.fine("ADFc: getMetadataObjects(" + documentName + "): no metadata found");
    }
    catch (ValidationException vex)
    {
      throw new ControllerException(vex);
    }
    finally
    {
      event.cleanup();
    }

    // this code is only reached if no metadata objects were found.
    LOG.warning("RETURNING_EMPTY_LIST",documentName);
    // Returns a new empty list without touching the MOKeyCache.
    return Collections.emptyList();
  }


  /**
   * Resolves the objects only to count them; more than one object for the name is rejected with
   * DTRT_NOT_SUPPORTED, because a single mutable object is fetched by reference. Zero objects
   * still go on to getMutableMO. Each MDS exception is wrapped in a ControllerException; not-found
   * uses METADATA_NOT_FOUND with the name but, unlike the immutable path, reports no incident.
   */
  private MetadataObject getMutableMetadataObject(ParsingConfig config)
  {
    String documentName = config.getResourceName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_MO, new String[] {documentName});
    try
    {
      timer.start();
      MDSSession session = (MDSSession) ADFContext.findCurrent().getMDSSessionAsObject();
      
      MetadataObject mo = null;
      Collection<MetadataObject> mos = MOResolver.getMetadataObjects(documentName, session);

      if(mos == null)
      {
        mos = Collections.emptyList();
      }

      MOReference moRef = session.getMOReference(documentName);
      
      // if there are more than one, raise an error. Can't really handle this case.                
      if(mos.size()>1)
      {
        throw new ControllerException(ExceptionKey.DTRT_NOT_SUPPORTED,null,new Object[] {documentName});
      }
      
      if(config.isUseCustomizations())
      {
        // With customizations, the two-argument overload is used; otherwise the overload below
        // passes two null arguments. Both pass the pick-up-new-resources flag.
        mo = session.getMutableMO(moRef, config.isPickUpNewResources());                    
      }
      else
      {
        mo = session.getMutableMO(moRef, null, null, config.isPickUpNewResources());      
      }

      if(mMdsValidate)
      {
        mo.validate(session, new ValidationType[] { ValidationType.ALL_VALIDATION });
      }

      timer.stop();
      return mo;
      
    }
    catch(UnsupportedUpdateException uuex)
    {
      throw new ControllerException(uuex);
    }
    catch (ReferenceException ref)
    {
      throw new ControllerException(ref);
    }
    catch (MetadataNotFoundException mnfex)
    {         
      throw new ControllerException(ExceptionKey.METADATA_NOT_FOUND, mnfex, new Object[] {documentName});
    }
    catch (ValidationException vex)
    {
      throw new ControllerException(vex);
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Builds a mutable ParsingConfig from the three settings and delegates to the shared mutable
   * path.
   */
  @Deprecated
  public MetadataResource getMutableResource(String resourceName,
    boolean useCustomizations, boolean skipIntegrityValidation)
  {
    ParsingConfig config = new ParsingConfigImpl.Builder()
            .resourceName(resourceName)
            .useCustomizations(useCustomizations)
            .skipIntegrityValidation(skipIntegrityValidation)
            .mutable(true)
            .build();
    return getMutableResourceImpl(config);
  }

  /**
   * Same as the three-flag variant, but also carries pickUpNewResources, which forces a fresh
   * parse instead of reusing a resource attached to the object.
   */
  @Deprecated
  public MetadataResource getMutableResource(String resourceName,
          boolean useCustomizations, boolean skipIntegrityValidation,
          boolean pickUpNewResources)
  {
    ParsingConfig config = new ParsingConfigImpl.Builder()
            .resourceName(resourceName)
            .useCustomizations(useCustomizations)
            .skipIntegrityValidation(skipIntegrityValidation)
            .pickUpNewResources(pickUpNewResources)
            .mutable(true)
            .build();
    return getMutableResourceImpl(config);
  }

  @Override
  public MetadataResourceMobile getMobileMutableResource(ParsingConfig config)
  {
    // Flags are set on a new ParsingConfigImpl built from the caller's config, not on the caller's
    // object.
    ParsingConfig mobileConfig = new ParsingConfigImpl(config);
    mobileConfig.setMobile(true);
    mobileConfig.setMutable(true);
    return getMutableResourceImpl(mobileConfig);
  }

  @Override
  public List<MetadataResource> getMetadataResources(ParsingConfig config) {
    // This call will honor the isMutable flag of the parsingConfig object
    // It will also honor the isPickUpNewResources flag of the parsingConfig object
    if (config.isMutable()) {
      // Mutable results never go through the request cache and always come back as a one-element
      // list, whose element is null if the object had no DOM.
      ArrayList<MetadataResource> resource = new ArrayList<MetadataResource>(1);
      resource.add(getMutableResourceImpl(config));
      return resource;
    }
    return getResources(config);
  }

  /**
   * With pickUpNewResources, any resource attached to the object is ignored and the object is
   * parsed again; otherwise an attached resource is reused. Because the config is mutable, the
   * parse wraps the result in an MdsMetadataResource tied to the object.
   */
  private MetadataResourceXmlImpl getMutableResourceImpl(ParsingConfig config)
  {
    String resourceName = config.getResourceName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[] {resourceName});
    MetadataResourceXmlImpl resource = null;
    try
    {
      timer.start();
      MetadataObject mo = getMutableMetadataObject( config);
      if(config.isPickUpNewResources())
      {
        resource = parseResource(config, mo);        
      }
      else
      {
        resource = getMDSCachedResourceOrParse(config, mo);
      }
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }
    return resource;
  }

  /**
   * Returns true when the documents should be treated as changed. Checks run in this order:
   * detection disabled gives false; no request cache gives true; a check already done this request
   * gives false; no MOKeyCache gives true. Names are then scanned in order. The first name already
   * loaded into the request cache ends the scan with false. A name with no recorded keys, or with
   * any key that has changed, gives true. Example: for [A, B] where A's only key is unchanged and
   * B was never recorded, the result is true.
   */
  @Override
  public boolean detectChanges(List<String> resourceNames)
  {
    // Get the current controller context.
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();

    if(!adfcContext.getControllerState().shouldDetectChanges(adfcContext, true))
      return false;
    RequestCache requestCache = getRequestCache();
    if (requestCache == null)
      return true;
    // After the first completed check in a request, every later call returns false whatever that
    // check found.
    if (requestCache.hasCheckedForChanges()) return false;
    MOKeyCache cache = getMOKeyCache();
    if (cache == null)
      return markChangesDetected(true, requestCache);
    // The session is fetched only once the cheaper cache checks have passed.
    MDSSession session = 
        (MDSSession) ADFContext.findCurrent().getMDSSessionAsObject();
    for (String name : resourceNames)
    {
      List<MetadataResource> resources = requestCache.getResources(name);
      if (resources != null)
        // do nothing - don't care about unmutable objects
        return markChangesDetected(false, requestCache);
      Set<MOKey> oldKeys = cache.getMOKeys().get(name);
      if (oldKeys == null || oldKeys.isEmpty())
        return markChangesDetected(true, requestCache);
      for (MOKey key : oldKeys)
      {
        if (session.hasChanged(key))
          return markChangesDetected(true, requestCache);
      }

    }
    return markChangesDetected(false, requestCache);
  }


  /**
   * Marks the request as checked and passes the result through, so any return through here blocks
   * further checks in this request.
   */
  private boolean markChangesDetected(boolean changesDetected, RequestCache requestCache)
  {
    if (requestCache != null) requestCache.setCheckForChanges(true);
    return changesDetected;
  }



  /**
   * Reuses the resource attached to the object unless the DOM must be preserved. An attached
   * object of an unexpected type is logged as severe and then reparsed, and parseResource
   * overwrites it when the DOM is present. The result is null only when the object has no DOM.
   */
  private MetadataResourceXmlImpl getMDSCachedResourceOrParse(ParsingConfig config,
          MetadataObject mo)
  {
    if (LOG.isFinest())
    {
      LOG.finest(String.format("ADFc: Looking for resource '%s'", config.getResourceName()));
    }

    MetadataResourceXmlImpl resource = null;
    LOG.fine("ADFc: getMDSCachedResourceOrParse(" + config.getResourceName()
      + ")");

    Object clientObject = mo.getClientObject(RESOURCE_KEY);
    if (clientObject != null && !config.isPreserveDOM())
    {
      if (clientObject instanceof MetadataResourceXmlImpl)
      {
        resource = (MetadataResourceXmlImpl)clientObject;
        if (LOG.isFinest())
          LOG.finest("ADFc: resource found cached on MO");
      }
      else
      {
        Object[] logParams =
        { MetadataResourceXmlImpl.class.getName(), clientObject.getClass()
              .getName() };
        LOG.severe("UNEXPECTED_CLIENT_OBJECT_TYPE", logParams);
      }
    }
    if (resource == null)
    {
      // If the resource was not found on the client object always parse into a
      // new one.
      resource = parseResource(config, mo);
    }
    return resource;
  }

  /**
   * Builds a ParsingContext from the name, the base-part location, the mutability and whether any
   * customization part exists, then parses the DOM. The result is attached to the object even for
   * preserve-DOM parses, replacing any earlier resource. A null DOM logs a warning, returns null
   * and attaches nothing.
   */
  private MetadataResourceXmlImpl parseResource(ParsingConfig config, MetadataObject mo)
  {
    MetadataResourceXmlImpl resource = null;
    Document document = mo.getDocument();
    String location = getLocation(mo);
    boolean isCustomized = isMoCustomized(mo);
    LOG.fine("ADFc: parseResource(" + config.getResourceName() + ")");
    if (document != null)
    {
      if (LOG.isFinest())
      {
        LOG.finest(String.format("ADFc: Parsing file '%s', location='%s'",
                                 config.getResourceName(), location));
      }
      ParsingContext.Builder builder = new ParsingContext.Builder();
      builder.documentName(config.getResourceName())
              .location(location)
              .isMutable(config.isMutable())
              .isCustomized(isCustomized);
      ParsingContext pc = builder.build();
      resource = (MetadataResourceXmlImpl)MetadataResourceXmlImpl.parse(document,
              config, pc);
      if (config.isMutable())
      {
        resource = new MdsMetadataResource(resource,mo);
      }

      // Cache the parsed resource on the metadata object.
      mo.setClientObject(RESOURCE_KEY, resource);
    }
    else
    {
      LOG.warning("NULL_DOM",config.getResourceName());
    }
    return resource;
  }
  
  
  // This returns the MDS location, not URI, of the mo.  
  private String getLocation(MetadataObject mo)
  {
    // The first BASE part that has a persistence document supplies the location; BASE parts
    // without one are skipped, and null is returned when none has one.
    for (MOPart part : mo.getParts())
    {
      if (part.getPartType() == MOPart.MOPartType.BASE)
      {
        PDocument pdoc = part.getPDocument();
        if (pdoc != null)
          return pdoc.getDocumentLocation();
      }
    }
    return null;
  }

  /**
   * True as soon as any part is a CUSTOMIZATION part; dump shows this as a trailing asterisk.
   */
  private boolean isMoCustomized(MetadataObject mo)
  {
    boolean result = false;
    for (MOPart part : mo.getParts())
    {
      if (part.getPartType() == MOPart.MOPartType.CUSTOMIZATION)
      {
        result = true;
        break;
      }
    }
    return result;
  }
  
  /**
   * getRequestCache creates an empty cache for this request if none exists, so dumping can add one
   * to the request map.
   */
  @Override
  public void dump(DumpWriter dw)
  {
    dw.dumpln("Request Cache:");
    RequestCache cache = getRequestCache();
    if (cache != null)
      cache.dump(dw);
  }

  
  /**
   * Holds, for a single request, the resource lists by name and whether detectChanges has already
   * run. Lists are stored and returned by reference, not copied.
   */
  private class RequestCache
  {
    private Map<String,List<MetadataResource>> mResources;
    /**
     * False when the cache is created; markChangesDetected sets it to true, and nothing here
     * resets it, so it lasts as long as the request.
     */
    private boolean mCheckForChanges;

    public RequestCache()
    {
      mResources = new HashMap<String,List<MetadataResource>>();
    }

    public void putResources(String name, List<MetadataResource> resources)
    {
      mResources.put(name, resources);
    }

    public List<MetadataResource> getResources(String name)
    {
      return mResources.get(name);
    }

    public boolean hasCheckedForChanges()
    {
      return mCheckForChanges;
    }

    public void setCheckForChanges(boolean checkForChanges)
    {
      mCheckForChanges = checkForChanges;
    }

    /**
     * Copies the entries into a TreeMap so names print in sorted order, then prints one line per
     * resource. Example: a resource "/a.xml" whose context has location L and is customized prints
     * "  /a.xml --> L*". A name whose list is empty prints nothing.
     */
    public void dump(DumpWriter dw)
    {
      // sort the resource names for easier analysis
      Map<String,List<MetadataResource>> sorted = new TreeMap<String,List<MetadataResource>>();
      Set<Map.Entry<String,List<MetadataResource>>> entrySet = mResources.entrySet();
      for(Map.Entry<String,List<MetadataResource>> entry : entrySet)
      {
        sorted.put(entry.getKey(),entry.getValue());
      }
      // dump each resource name and its parsing context's MDS location
      for(Map.Entry<String,List<MetadataResource>> entry : sorted.entrySet())
      {
        String resourceName = entry.getKey();
        for(MetadataResource mr:entry.getValue())
        {
          ParsingContext pc = mr.getParsingContext();
          // Stays empty when a resource has no ParsingContext, so its line ends right after the
          // arrow.
          String info = "";
          if(pc!=null)
          {
            info = pc.getLocation();
            if(pc.isCustomized())
              info += "*";
          }
          dw.dumpln(String.format("  %s --> %s",resourceName,info));
        }
      }
    }
  }
}
