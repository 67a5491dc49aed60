package oracle.adfinternal.controller.metadata.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.internal.metadata.mds.MdsMetadataResource;
import oracle.adf.controller.internal.metadata.provider.MetadataResource;
import oracle.adf.controller.internal.metadata.provider.MetadataResourceProvider;
import oracle.adf.controller.internal.metadata.provider.MutableMetadataResource;
import oracle.adf.controller.internal.metadata.xml.MetadataResourceXmlImpl;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOKey;
import oracle.mds.core.MOReference;
import oracle.mds.core.MOResolver;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.ValidationException;
import oracle.mds.core.ValidationType;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.naming.ReferenceException;

import org.w3c.dom.Document;

/**
 * A provider for metadata resources obtained from MDS.
 **/
@Deprecated
public class MdsMetadataResourceProvider implements MetadataResourceProvider
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(MdsMetadataResourceProvider.class);
  /**
   * The property defaults to "true". Any other value, compared case-insensitively, turns off
   * per-request caching.
   */
  private boolean mCacheMdsObjects = 
                     Boolean.parseBoolean(InternalConstants.getSystemProperty(ControllerSystemProperty.MDS_CACHE_ON, "true"));
  /**
   * The unboxing cast needs the property to be a non-null Boolean. reinitialize reads it again.
   */
  private boolean mMdsValidate = (Boolean) ControllerConfig.getProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION);
  private static final String RESOURCE_KEY = "__adfc.metadata.resource"; 

  public MdsMetadataResourceProvider()
  {
    // Caching off is logged at info and caching on only at fine, so a disabled cache stands out.
    if (mCacheMdsObjects)
    {
      LOG.fine("CACHE_MDS_OBJECTS_SETTING", Boolean.toString(mCacheMdsObjects));
    }
    else
    {
      LOG.info("CACHE_MDS_OBJECTS_SETTING", Boolean.toString(mCacheMdsObjects));
    }
   
  }
  
  /**
   * Get a list of resources matching a resource specifier.
   */
  @Override
  public List<? extends MetadataResource> getResources(String resourceName)
  {
    Timer t = 
       LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[]{resourceName}); 

    List<MetadataResourceXmlImpl> list = new LinkedList<MetadataResourceXmlImpl>();
    AdfcContext ctx = AdfcContext.getCurrentInstance();
    try
    {
      if (mCacheMdsObjects)
      {
        t.start();
        RequestCache rc = getRequestCache();
        if (rc != null)
        {
          // A cached list is returned as is, so all callers in one request share the same list.
          List<? extends MetadataResource> resources = rc.getResources(resourceName);
          if (resources != null)
            return resources;

          // Pass false for "wildcard" so that MetadataNotFound exceptions
          // are not suppressed.
          loadUnmutableMetadataResources(ctx, resourceName, list, false);
          // Empty lists from suppressed lookups are cached too, so later calls in the request do
          // not query MDS again.
          rc.putResources(resourceName, list);
        }
        else
        {
          // With no request cache, the resources are loaded on every call.
          loadUnmutableMetadataResources(ctx, resourceName, list, false);
        }
      }
      else
      {
       loadUnmutableMetadataResources(ctx, resourceName, list, false);
      }
      t.stop();
    }
    finally
    {
      t.cleanup();
    }
    return list;
  }
  
  /**
   * This loads through loadResources, which adds its own METADATA_GET_RESOURCE timer. It caches
   * the loaded list the same way getResources does.
   */
  public List<? extends MetadataResource> getBootstrapResources(String resourceName)
  {
    Timer t = 
      LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[]{resourceName}); 
    List<? extends MetadataResource> resources = 
      Collections.<MetadataResourceXmlImpl>emptyList();
    AdfcContext ctx = AdfcContext.getCurrentInstance();
    try
    { 
      if (mCacheMdsObjects) 
      {
        t.start();
        RequestCache rc = getRequestCache();
        if (rc != null)
        {
          resources = rc.getResources(resourceName);
          if (resources == null)
          {
            resources = loadResources(ctx, resourceName);
            rc.putResources(resourceName, resources);
          }
        }
        else
        {
          resources = loadResources(ctx, resourceName);
        }
      }
      else
      {
        resources = loadResources(ctx, resourceName);
      }
      t.stop();
    }
    finally
    {
      t.cleanup();
    }
    return resources;
  }
  
  private RequestCache getRequestCache()
  {
    RequestCache rc = null; 
    Map request = JsfInterface.getInstance().getRequestMap();
    try
    {
      if (request != null)
      {
        // The cache is kept in the request map, so loaded resources are reused only for the rest
        // of the current request.
        rc =
          (RequestCache) request.get("oracle.adf.controller.metadataCache"); 
        if (rc == null) 
        { 
          rc = new RequestCache(); 
          request.put("oracle.adf.controller.metadataCache", rc); 
        }
      }
    }
    catch (Exception exp)
    {
      rc = null;
      request.put("oracle.adf.controller.metadataCache", rc); 
    }
    return rc;
  }
  
  private MOKeyCache getMOKeyCache()
  {
    FacesContext fctx = FacesContext.getCurrentInstance();
    if (fctx == null)
      return null;
    ExternalContext ectx = fctx.getExternalContext();
    Map request = ectx.getRequestMap();
    Object value = request.get("oracle.adf.controller.moKeyCache");
    if (value != null && value instanceof MOKeyCache)
      return (MOKeyCache) value;
    // The key cache lives in the session so keys recorded in one request can be checked in a later
    // one. Each request copies the session instance into the request map, where later calls find
    // it first. Without a FacesContext this returns null, so no keys are recorded and
    // detectChanges reports a change.
    Map session = ectx.getSessionMap();
    value = session.get("oracle.adf.controller.moKeyCache");
    if (value != null && value instanceof MOKeyCache)
    {
      request.put("oracle.adf.controller.moKeyCache", value);
      return (MOKeyCache) value;
    }
    MOKeyCache cache = new MOKeyCache();
    session.put("oracle.adf.controller.moKeyCache", cache);
    request.put("oracle.adf.controller.moKeyCache", cache);
    return cache;
  }

  private List<? extends MetadataResource> loadResources(AdfcContext ctx, 
                                                         String resourceName)
  {
    Timer t = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_RESOURCE); 
    try
    {
      t.start();
      List<MetadataResourceXmlImpl> list = new LinkedList<MetadataResourceXmlImpl>();
      loadUnmutableMetadataResources(ctx, resourceName, list, false);
      t.stop();
      return list;
    }
    finally
    {
      t.cleanup();
    }
  } 

  private void loadUnmutableMetadataResources(AdfcContext ctx, 
                                              String resourceName,
                                              List<MetadataResourceXmlImpl> list,
                                              boolean wildcard)
  {
    Timer t = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[]{resourceName}); 
    try
    {
      t.start();
      Collection<MetadataObject> mos = getMetadataObjects(ctx, resourceName,
                                                          mMdsValidate, wildcard);
      // Each object yields at most one resource, so the list may be shorter than the collection of
      // objects.
      for (MetadataObject mo: mos)
      {
        // Pass "true" for "validateRootElement" and "false" for
        // "skipIntegrityValidation".
        // Pass "false" for isMutable since we're getting the unmutable resources
        MetadataResourceXmlImpl mr = 
            getMDSCachedResourceOrParse(resourceName, mo, true, false, false);
        if(mr != null)
          list.add(mr);
      }
      t.stop();
    }
    finally
    {
      t.cleanup();
    }
  }

  /**
   * This rereads both settings that the field initializers read, so new values take effect without
   * creating a new provider.
   */
  public void reinitialize()
  {
    mCacheMdsObjects = 
       Boolean.parseBoolean(InternalConstants.getSystemProperty(ControllerSystemProperty.MDS_CACHE_ON, "true"));
    String mdsValueValidate = 
       ControllerConfig.getCurrentProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION);
    mMdsValidate = (Boolean) 
       ControllerConfig.getDefaultedProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION, 
                                             mdsValueValidate);
  }


  private Collection<MetadataObject> getMetadataObjects(AdfcContext ctx, 
                                                        String documentName,
                                                        boolean validate,
                                                        boolean wildcard) 
  {
    Timer t = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_MO, new String[]{documentName}); 
    try
    {
      t.start();

      MDSSession session = (MDSSession) ADFContext.findCurrent().getMDSSessionAsObject();

      Collection<MetadataObject> mos = MOResolver.getMetadataObjects(documentName, session);
      
      // When the resolver returns null, the key set stays the immutable empty set and the loop
      // adds nothing to it. That empty set is still recorded below, and detectChanges treats an
      // empty set as changed.
      Set<MOKey> moKeys = Collections.emptySet();

      if (mos == null)
        mos = Collections.emptyList();
      else
        moKeys = new HashSet<MOKey>(mos.size());

      for (MetadataObject mo: mos)
      {
        // Collect the MO keys; they are only cached when change detection
        // is enabled.
        moKeys.add(mo.getMOKey());

        // Validation runs before the keys are recorded, so a ValidationException leaves no keys
        // cached for this document.
        if (validate)
        {
          ValidationType[] types = {ValidationType.ALL_VALIDATION};
          mo.validate(session, types);
        }
      }
      
      // If change detection is enabled, save the mo keys to the MOKeyCache.
      if (ctx.getControllerState().shouldDetectChanges(ctx, false))
      {
        MOKeyCache cache = getMOKeyCache();
        if (cache != null)
          cache.putMOKeys(documentName, moKeys);
      }
      t.stop();
      return mos;
    }
    catch (ReferenceException ref)
    {
      throw new ControllerException(ref);
    }
    catch (MetadataNotFoundException mnfex)
    {
      // Only the two default adfc-config.xml locations and wildcard lookups tolerate a missing
      // document. They fall through to the empty list returned after the try, while any other name
      // raises METADATA_NOT_FOUND.
      if (documentName.equals("/META-INF/adfc-config.xml") ||
          documentName.equals("/WEB-INF/adfc-config.xml") ||
          wildcard)
      {
        // fall through and return empty list (i.e., fall through and
        // suppress exception)
        LOG.fine("ADFc: no metadata found for " + documentName);
      }
      else
      {
        throw new ControllerException(ExceptionKey.METADATA_NOT_FOUND,
                                      mnfex, new Object[]{documentName});
      }
    }
    catch (ValidationException vex)
    {
      throw new ControllerException(vex);
    }
    finally
    {
      t.cleanup();
    }
    // This is reached only when MetadataNotFoundException was suppressed; every other path returns
    // or throws inside the try.
    return Collections.emptyList();
  }
  
  private MetadataObject getMutableMetadataObject(String documentName, 
                                                  boolean useCustomizations,
                                                  boolean pickUpNewResources)
  {
    Timer t = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_MO, new String[]{documentName}); 
    try
    {
      t.start();

      MDSSession session = (MDSSession) ADFContext.findCurrent().getMDSSessionAsObject();

      MetadataObject mo = null;
      Collection<MetadataObject> mos;
      mos = MOResolver.getMetadataObjects(documentName, session);
      
      if (mos == null)
        mos = Collections.emptyList();
      // A null result from the resolver counts as zero objects. More than one object for the name
      // is rejected, since only one mutable object is returned.
      if (mos.size() > 1)
        throw new ControllerException(ExceptionKey.DTRT_NOT_SUPPORTED, 
                                      null, new Object[]{documentName});

      MOReference moRef = session.getMOReference(documentName);

      // Without customizations, the overload taking two extra null arguments is used.
      if (useCustomizations)
        mo = session.getMutableMO(moRef, pickUpNewResources);
      else
        mo = session.getMutableMO(moRef, null, null, pickUpNewResources);

      if (mMdsValidate)
      {
        for (MetadataObject mobj: mos)
        {
          ValidationType[] types = {ValidationType.ALL_VALIDATION};
          mobj.validate(session, types);
        }
      }
      t.stop();
      return mo;
    }
    catch (UnsupportedUpdateException uuex)
    {
      throw new ControllerException(uuex);
    }
    catch (ReferenceException ref)
    {
      throw new ControllerException(ref);
    }
    catch (MetadataNotFoundException mnfex)
    {
      throw new ControllerException(ExceptionKey.METADATA_NOT_FOUND,
                                    mnfex, new Object[]{documentName});
    }
    catch (ValidationException vex)
    {
      throw new ControllerException(vex);
    }
    finally
    {
      t.cleanup();
    }
  }
  
  /* 
   * Same as the four-argument version without picking up new resources.
   * @see oracle.adf.controller.internal.metadata.provider.MetadataResourceProvider#getMutableResource(java.lang.String, boolean, boolean)
   */
  public MutableMetadataResource getMutableResource(String resourceName,
                                                    boolean useCustomizations,
                                                    boolean skipIntegrityValidation)
  {
    // Passing false means the stored client object may be returned instead of a fresh parse.
    return getMutableResource(resourceName, useCustomizations, skipIntegrityValidation, false);
  }

  
  /**
   * Return a new MetadataResource that corresponds to the constraints imposed
   * by the arguments. The "useCustomizations" argument is needed for those
   * providers that load resources from both the customization layer and the
   * base layer. If "useCustomizations" is true, the result would be the
   * merge of the customizations and the base. If "useCustomizations" is false,
   * the customizations will be ignored, and the base version of the resource
   * will be returned.
   * @param resourceName
   * @param useCustomizations Honor customizations
   * @param skipIntegrityValidation
   * @param pickUpNewResources
   */
  public MutableMetadataResource getMutableResource(String resourceName, 
                                                           boolean useCustomizations, 
                                                           boolean skipIntegrityValidation, 
                                                           boolean pickUpNewResources)
  {
    Timer t = 
      LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[]{resourceName}); 
    MetadataResourceXmlImpl mrx = null;
    try
    { 
     t.start();
     MetadataObject mo = getMutableMetadataObject(resourceName, useCustomizations, pickUpNewResources);
     // With pickUpNewResources the stored client object is bypassed and the document is always
     // reparsed, overwriting what was stored. The root element is validated only when
     // customizations are ignored.
     if (pickUpNewResources)
     {
         mrx = parseResource(resourceName, mo, !useCustomizations, skipIntegrityValidation, true);
     }
     else
     {
         mrx = getMDSCachedResourceOrParse(resourceName, mo, !useCustomizations, skipIntegrityValidation, true);
     }
     t.stop();
   }
   finally
   {
     t.cleanup();
   }
   return (MutableMetadataResource) mrx;
  }

  /**
   * Compare the old metadata objects (if any)
   * with the new metadata objects for the current resource.
   * 
   * <ul>
   *  <li> Check if there are any old metadata keys from older requests
   * which we have yet to collect for change detection purposes.
   *  <li> Check if there are previous metadata objects for the requested resource. If there are
   *        none, then the ACF has not yet been loaded. This check and the previous  
   *        check are used to account for extreme cases where {@link #detectChanges(List)} 
   *        may be called without {@link #loadUnmutableMetadataResources(AdfcContext, String, List, boolean)} 
   *        being called first for a given ACF.
   *  <li> Use the MDS API {@code hasChanged()} to check 
   *      if the MO has been modified.
   * </ul>
   * 
   * @return true if any change is detected. False otherwise.
   */
  public boolean detectChanges(List<String> resourceNames)
  {
    AdfcContext ctx = AdfcContext.getCurrentInstance();

    if (!ctx.getControllerState().shouldDetectChanges(ctx, true))
    {
      return false;
    }

    // With no request map there is nowhere to keep per-request state, so every call reports a
    // change.
    final RequestCache requestCache = getRequestCache();
    if (requestCache == null)
    {
      return true;
    }

    // Only the first check in a request does any work. Every later call in the same request
    // returns false, even when the first call found changes.
    if (requestCache.hasCheckedForChanges())
    {
      // changes have already been checked for this request
      return false;
    }

    MOKeyCache cache = getMOKeyCache();
    if (cache == null)
    {
      // markChangesDetected always sets the checked flag, whatever result it returns, so each exit
      // below ends checking for the rest of this request.
      return markChangesDetected(true, requestCache);
    }

    MDSSession session = (MDSSession) ADFContext.findCurrent().getMDSSessionAsObject();
    
    for (String resourceName : resourceNames)
    {
      // Return false early if the resource was already loaded during
      // the current request
      if (requestCache.getResources(resourceName) != null)
      {
        return markChangesDetected(false, requestCache);
      }
      Set<MOKey> moKeySet = cache.getMOKeys().get(resourceName);
      // No keys cached for this resource yet; treat it as changed.
      if (moKeySet == null || moKeySet.isEmpty())
      {
        return markChangesDetected(true, requestCache);
      }

      for (MOKey moKey : moKeySet)
      {
        if (session.hasChanged(moKey))
        {
          // changes detected, reset the cache
          return markChangesDetected(true, requestCache);
        }
      }
    }

    return markChangesDetected(false, requestCache);
  }

  /**
   * Update the value of {@link RequestCache#mCheckForChanges} to mark if
   * changes have already been detected for the current request.
   * 
   * @param changesDetected
   */
  private boolean markChangesDetected(boolean changesDetected, RequestCache requestCache)
  {
    if (requestCache != null)
    {
      requestCache.setCheckForChanges(true);
    }
    return changesDetected;
  }


  private MetadataResourceXmlImpl getMDSCachedResourceOrParse(String resourceName,
                                                              MetadataObject mo,
                                                              boolean validateRootElement,
                                                              boolean skipIntegrityValidation,
                                                              boolean isMutable)
  {
    MetadataResourceXmlImpl mrx = null;
    // The parsed resource is stored on the MetadataObject under RESOURCE_KEY, so later lookups of
    // the same object skip parsing. A client object of any other type is logged and replaced by a
    // fresh parse.
    Object clientObject = mo.getClientObject(RESOURCE_KEY);
    
    if (clientObject != null)
    {
      if(clientObject instanceof MetadataResourceXmlImpl)
      {  
        mrx = (MetadataResourceXmlImpl) clientObject;
      }
      else
      {
        LOG.severe("UNEXPECTED_CLIENT_OBJECT_TYPE", 
                   MetadataResourceXmlImpl.class.getName(), clientObject.getClass().getName());
      }
    }

    if (mrx == null)
    {
      mrx = parseResource(resourceName, mo, validateRootElement, skipIntegrityValidation, isMutable);
    }

    return mrx;
  }

  private MetadataResourceXmlImpl parseResource(String resourceName, 
                                                MetadataObject mo, 
                                                boolean validateRootElement, 
                                                boolean skipIntegrityValidation,
                                                boolean isMutable)
  {
    Object  resource = null;
    
    Document document = mo.getDocument();
    if (document != null)
    {
      //Parse document into MetadataResource and cache
      resource = MetadataResourceXmlImpl.parse(document, resourceName, validateRootElement, skipIntegrityValidation);
      
      //Unmutable resource do not have a mutable resource handle
      if (isMutable)
      {
        // The cast below requires the wrapper to be a MetadataResourceXmlImpl, and
        // getMutableResource casts it again to MutableMetadataResource.
        resource = new MdsMetadataResource((MetadataResourceXmlImpl) resource, mo);
      }
      
      //Set clientObject with unmutable resource or mutable resource with handle
      mo.setClientObject(RESOURCE_KEY, resource);
    }
    
    // When the object has no document, nothing is parsed or stored and null is returned.
    // loadUnmutableMetadataResources drops such nulls.
    return (MetadataResourceXmlImpl) resource;
  }

  /**
   * Holds one request's loaded resources by name, plus whether change detection has already run in
   * that request. Its lifetime is one request, because it is stored in the request map.
   */
  private class RequestCache
  {
    private Map<String, List<? extends MetadataResource>> mResources;
    private boolean mCheckForChanges;

    public RequestCache()
    {
       mResources = new HashMap<String,  List<? extends MetadataResource>>();
    }
    
    public void putResources(String resourceName, List<? extends MetadataResource> resources)
    {
      mResources.put(resourceName, resources);
    }

    public List<? extends MetadataResource> getResources(String resourceName)
    {
      return mResources.get(resourceName);
    }
    
    public boolean hasCheckedForChanges()
    {
      return mCheckForChanges;
    }

    public void setCheckForChanges(boolean checkForChanges)
    {
      this.mCheckForChanges = checkForChanges;
    }
  }
}
