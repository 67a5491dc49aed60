package oracle.adfinternal.controller.util.diagnostic;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.faces.context.ExternalContext;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.binding.RegionUtils;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.dfw.common.DiagnosticsCategory;
import oracle.dfw.dump.ComponentDiagnosticDump;
import oracle.dfw.dump.DiagnosticDump;
import oracle.dfw.dump.DumpContext;
import oracle.dfw.dump.DumpExecutionException;
import oracle.dfw.dump.DumpResult;
import oracle.dfw.dump.DumpWriter;
import oracle.dfw.dump.DumpWriterException;
import oracle.dfw.incident.IncidentFacts;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOResolver;
import oracle.mds.core.MetadataObject;

import org.w3c.dom.Document;

/**
 * Actual diagnostic dump implementation.
 */
public class AdfcDiagnosticDump extends ComponentDiagnosticDump
{
  private static final String OWNER = "adf";
  private static final String NAME = "AdfcDiagnosticDump";

  private static final String DESCRIPTION = "ADFc Diagnostic Dump";

  private static final String ADF_PREFIX = "Adf";

  private static final String DUMP_FAILED =
                       "Unhandled Throwable while creating diagnostic dump: ";

  public AdfcDiagnosticDump()
  {
    super();
  }

  @Override
  public String getOwner()
  {
    return OWNER;
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  public EnumSet<DiagnosticsCategory> getDumpCategories()
  {
    // The dump is registered under the PROCESS category only.
    return EnumSet.of(DiagnosticsCategory.PROCESS);
  }


  /**
   * Description of the dump
   *
   * @return description String
   */
  public String getDumpDescription()
  {
    return DESCRIPTION;
  }


  /**
   * Generates the Diagnostic Dump
   *
   * @param dumpContext DumpContext.
   * @throws DumpExecutionException Cannot execute dump.
   * @throws DumpWriterException Cannot write to Dump Writer.
   */
  public DumpResult executeDump(DumpContext dumpContext)
    throws DumpExecutionException, DumpWriterException
  {
    // let's setup the DumpWriter first
    DumpWriter dw = new DumpWriter(dumpContext);
    // Written first, so even a recursive or failed dump has a header.
    dw.dumpln(DESCRIPTION);

    // Re-entry guard: a dump requested while this one is still running would walk the same
    // possibly broken state again, so it writes only a short note and returns. That early return
    // skips the finally block, so the outer call's flag stays set.
    if (AdfcContext.isCreatingIncidentDump())
    {
      dw.dumpln("Recursive call to Diagnostic Dump.");
      return dw.getDumpResult();
    }
    try
    {
      // Set inside the try so the finally block always clears it. Otherwise every later dump on
      // this thread would be treated as recursive.
      AdfcContext.setCreatingIncidentDump(true);
      // Gather info about the incident
      IncidentFacts facts = dumpContext.getIncidentFacts();
      // If this is a synchronous dump, get info from the AdfcContext. 
      if (facts.isSynchronous())
      {
        // 1. check if at least a FacesContext is available
        if (!JsfInterface.getInstance().isFacesContextPresent())
        {
          dw.dumpln("No FacesContext available - unable to interrogate " +
                    "application state");
        }
        else
        {
          // Each section has its own Throwable catch, so a failure in one still lets the rest of
          // the dump be written. The order of these sections is the order they appear in the dump.
          try
          {
            dumpManifestInfo(dw);
          }
          catch (Throwable t)
          {
            dw.dumpln(DUMP_FAILED);
            dumpThrowable(dw,t);
          }
                          
          try
          {
            dumpSecurityContext(dw);
          }
          catch (Throwable t)
          {
            dw.dumpln(DUMP_FAILED);
            dumpThrowable(dw,t);
          }
          try
          {
            dumpRequestDetails(dw);
          }
          catch (Throwable t)
          {
            dw.dumpln(DUMP_FAILED);
            dumpThrowable(dw,t);
          }
          try
          {
            dumpMetadataLayer(dw);
          }
          catch (Throwable t)
          {
            dw.dumpln(DUMP_FAILED);
            dumpThrowable(dw,t);
          }
          try
          {
            dumpViewPortHierarchy(dw);
          }
          catch (Throwable t)
          {
            dw.dumpln(DUMP_FAILED);
            dumpThrowable(dw,t);
          }
          try
          {
            dumpBindingContainerHierarchy(dw);
          }
          catch (Throwable t)
          {
            dw.dumpln(DUMP_FAILED);
            dumpThrowable(dw,t);
          }
        }                 
      }
      else
      {
        dw.dumpln("No ADFc state available for asynchronous dump");        
      }

      // clears the diagnostic dump information regardless.
      clearDiagnosticInfo(dw);
    }
    catch (Exception e)
    {
      dw.dumpln("Unable to create dump due to unhandled Exception: " + 
                e.toString());
    }
    finally
    {
      AdfcContext.setCreatingIncidentDump(false);
    }
    
    return dw.getDumpResult();
  }
  
  /**
   * Dump information about the incoming request.
   * @param dw DumpWriter instance to dump to
   */
  private void dumpRequestDetails(DumpWriter dw)
  {
    AdfcContext adfcContext = getAdfcContext(dw);
    if (adfcContext != null)
    {
      dw.dumpln();
      dw.dumpln("Request Details\n---------------");
      ExternalContext context = null;
      // Empty defaults keep the pairs printable, e.g. "Request Method=", when the request is not
      // an HttpServletRequest or reading it fails.
      String method = "";
      String requestUrl = "";
      try
      {
        context = 
            JsfInterface.getInstance().getExternalContext();
        Object o = context.getRequest();
        if (o instanceof HttpServletRequest)
        {
          HttpServletRequest request = (HttpServletRequest) o;
          method = request.getMethod();
          requestUrl = request.getRequestURL().toString();
        }
      }
      catch (Exception e)
      {
        // ignore.
      }

      // This is null only if obtaining the ExternalContext failed. A failure later in the try
      // leaves the context set, with empty method and URL.
      if (context == null)
      {
        dw.dumpln("No ExternalContext available");
      }
      else
      {
        dumpValuePair(dw, "Request Method", method);
        dumpValuePair(dw, "Request URL", requestUrl);
        dumpValuePair(dw, "Request Path", context.getRequestPathInfo());
        dw.dumpln("");
        dw.dumpln("Request Headers\n");
        Map<String, String> map = context.getRequestHeaderMap();
        for(Map.Entry<String, String> entry : map.entrySet())
        {
          // The match is case-sensitive, so only header names beginning exactly with "Adf" are
          // written.
          if (entry.getKey().startsWith(ADF_PREFIX))
          {
            dumpValuePair(dw, entry.getKey(), entry.getValue());
          }
        }
                
                
      }
    }
  }

  /**
   * Utility method to print out the key value pair in the format 
   * "key"="value".
   * @param dw DumpWriter instance to dump to.
   * @param key key for the pair
   * @param value value for the pair
   */
  private void dumpValuePair(DumpWriter dw, String key, String value)
  {
    dw.dumpln(String.format("%s=%s", key, value));
  }

  /**
   * Clears out the diagnostic dump information in all the viewports.
   * @param dw DumpWriter
   */
  private void clearDiagnosticInfo(DumpWriter dw)
  {
    try
    {
      AdfcContext adfcContext = getAdfcContext(dw);
      if (adfcContext != null)
      {
        ViewPortContextImpl rootViewPort = 
                                        adfcContext.getCurrentRootViewPort();
        if (rootViewPort != null)
        {
          clearDiagnosticInfo(adfcContext, rootViewPort);
        }
      }
    }
    catch (Throwable t)
    {
      // We shouln't expect it to throw any exception.
      // Ignore all the same.
      dw.dumpln("Unable to clear diagnostic info.");
    }
  }

  /**
   * Clears the diagnostic info for the viewport.
   * @param adfcContext ADFc context.
   * @param viewPort viewport to clear the diagnostic info from.
   */
  private void clearDiagnosticInfo(AdfcContext adfcContext,
                                   ViewPortContextImpl viewPort)
  {
    Map<String, String> info = viewPort.getDiagInfo();
    // Empty or missing maps are left alone. The recursion below clears the whole viewport tree
    // from the root down.
    if (info != null && !info.isEmpty())
    {
      info.clear();
    }

    // iterate over the children.
    Collection<String> viewPortIds = viewPort.getChildViewPortIds();
    ControllerState state = adfcContext.getControllerState();
    ViewPortContextImpl child = null;
    for (String id : viewPortIds)
    {
      // Child ids that no longer resolve to a viewport are skipped, along with their subtrees.
      child = state.getViewPort(id);
      if (child != null)
      {
        clearDiagnosticInfo(adfcContext, child);
      }
    }
  }

  /**
   * Helper method to get the AdfcContext
   * @param dw DumpWriter
   * @return AdfcContext
   */
  private AdfcContext getAdfcContext(DumpWriter dw)
  {
    try
    {
      // Any failure is turned into a message and a null result, so every caller must check for
      // null. The message is written once per failing call.
      return AdfcContext.getCurrentInstance();
    }
    catch (Throwable t)
    {
      // just print out a message and return null.
      // This is due to the fact that the controller state
      // may be corrupted when creating dump and may not be interrogated
      // at all.
      dw.dumpln("Unable to interrogate ADFc state");
    }

    return null;
  }

  /**
   * Generate the viewport hierarchy.
   * @param dw DumpWriter instance to dump to
   */
  private void dumpViewPortHierarchy(DumpWriter dw)
  {
    AdfcContext adfcContext = getAdfcContext(dw);
    if (adfcContext != null)
    {
      dw.dumpln();
      dw.dumpln("View Port Hierarchy\n------------------");
      ViewPortContextImpl rootViewPort = adfcContext.getCurrentRootViewPort();
      if (rootViewPort == null)
      {
        dw.dumpln("No active root view port");
      }
      else
      {
        StringBuilder sb = rootViewPort.dumpStructure(adfcContext,0);
        dw.dumpln(sb.toString());
      }      
    }
  }

  /**
   * Generates the Binding Container hierarchy.
   * @param dw DumpWriter instance to dump to
   */
  private void dumpBindingContainerHierarchy(DumpWriter dw)
  {
    dw.dumpln();
    dw.dumpln("Binding Container Hierarchy\n---------------------------");
    dw.dumpln(RegionUtils.getBindingHierarchyDump());
  }


  /**
   * Dump the security context.
   * @param dw DumpWriter instance to dump to
   */
  private void dumpSecurityContext(DumpWriter dw) 
  {
    dw.dumpln();
    SecurityContext sc = null;
    try
    { 
      // Any failure while obtaining the context leaves sc null, so only the message is written and
      // the section body is skipped.
      sc = ADFContext.findCurrent().getSecurityContext();
    }
    catch (Throwable t)
    {
      dw.dumpln("Unable to get SecurityContext");
    }
    
    if (sc != null)
    {
      dw.dumpln("Security Context\n----------------");
      dw.dumpln("User Name: " + sc.getUserName());
      dw.dumpln("Principals: ");
      for (String role : sc.getUserRoles())
      {
        dw.dumpln("  " + role);
      }
    }    
  }

  /**
   * Generates the Diagnostic Dump information regarding the metadata layer,
   * if possible. 
   * @param dw DumpWriter instance to dump to
   */
  private void dumpMetadataLayer(DumpWriter dw)
  {
    dw.dumpln();
    MetadataService service = MetadataService.getInstance();
    // The metadata service contributes output only if it implements Dumpable.
    if (service instanceof Dumpable)
    {
      ((Dumpable)service).dump(dw);
    }

    AdfcContext adfcContext = getAdfcContext(dw);
    if (adfcContext != null)
    {
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      if (viewPort != null)
      {
        // NOTE : we use getDiagInfo() to get some of the values since
        // we can't count on the TFC and the view port to be initialized,
        // especially during incident dump.
        ViewPortContextImpl rootViewPort =
          adfcContext.getCurrentRootViewPort();
        // The requested resource name is read from diagnostic info on the root viewport, not on
        // the current viewport.
        String requestedResourceName = rootViewPort.getDiagInfo().
          get(DiagnosticValue.REQUESTED_RESOURCE_NAME.toString());
        dw.dumpln("Requested Resource Name: " + requestedResourceName);
        dw.dumpln();

        if (requestedResourceName != null)
        {
          // find the document through MOResolver by resource name.
          Document document = getDocumentFromMOResolver(dw, 
                                                        requestedResourceName);
          String fromMOResolver = getDocumentAsString(document);
          dumpDocumentXML(dw, document);
          
          // find the document from the MDSSession metaobject.
          document = getDocumentFromMDSSession(dw, requestedResourceName);
          // its XML is only dumped if it differs from the one found
          // through MOResolver.
          String fromSession = getDocumentAsString(document);
          // The comparison is on serialized XML text. If both lookups fail (both null), nothing
          // more is written. If only the session lookup succeeds, its document is written.
          if (fromSession != null && !fromSession.equals(fromMOResolver))
          {
            dumpDocumentXML(dw, document);
          }

          getDocumentFromAdfcAndDumpDocumentXML(dw, requestedResourceName);
        }
        // A failure here is caught by executeDump's per-section catch, which also drops the task
        // flow output.
        TaskFlowId taskFlowId = 
          viewPort.getTaskFlowContext().getTaskFlowId();

        if (taskFlowId != null)
        {
          dw.dumpln("Current Task Flow: " + taskFlowId.getDocumentName());
          dw.dumpln();
          getDocumentFromAdfcAndDumpDocumentXML(dw, 
            taskFlowId.getDocumentName());
        }
      }
    }
  }

  /**
   * Finds the document from the MetadataService and dumps the 
   * MetadataResource XMl
   * @param dw DumpWriter instance to dump to.
   * @param resourceName resource name to find through.
   */
  private void getDocumentFromAdfcAndDumpDocumentXML(DumpWriter dw, 
                                                     String resourceName)
  {
    // A null name is a no-op, so callers may pass a lookup result directly.
    if (resourceName == null)
    {
      return;
    }

    dw.dumpln("Calling MetadataService.getMetadataResources()");
    dw.dumpln();

    ParsingConfig config = new ParsingConfigImpl(resourceName);
    // we want to preserve the DOM related to the metadata resource.
    config.setPreserveDOM(true);
    MetadataService service = MetadataService.getInstance();
    
    List<MetadataResource> resources;
    try
    {
      // load the metadata resource(s).
      resources = service.getMetadataResources(config);
      if (resources == null || resources.isEmpty())
      {
        dw.dumpln("Did not find MetadataResource(s) " + resourceName + 
                  " by calling MetadataService.getMetadataResources()");
      }
      else
      {
        for (MetadataResource resource : resources)
        {
          // Resources that do not implement Dumpable are skipped without any message.
          if (resource instanceof Dumpable)
          {
            ((Dumpable) resource).dump(dw);
          }
          
        }
      }
    }
    catch (Throwable t)
    {
      dumpThrowable(dw, t);
    }
  }

  /**
   * Gets the XML representation of an XML Document
   * @param document to get the String representation for.
   * @return String representation of the Document
   */
  private String getDocumentAsString(Document document)
  {
    String ret = null;
    if (document != null)
    {
      ret = XmlUtil.getDocumentAsXml(document);
    }
    
    return ret;
  }

  /**
   * Generates a hierarchical XML respresentation of the given XML Document.
   * @param dw DumpWriter instance to dump to
   * @param document Document to print the XML representation for.
   */
  private void dumpDocumentXML(DumpWriter dw, Document document)
  {
    dw.dumpln("Document XML:  (AdfcDiagnosticDump.dumpDocumentXML())");
    // Used when there is no document. The trailing newline plus dumpln leaves a blank line.
    String xml = "Not Available\n";
    if (document != null)
    {
      xml = getDocumentAsString(document);
    }
    dw.dumpln(xml);
    dw.dumpln();
  }

  /**
   * Gets the document from the MDSSession in the current ADFContext
   * @return Document fetched from MetadataObject in the MDSSession 
   * interrogated from the ADF Context.
   * @param dw DumpWriter instance to dump to
   * @param resourceName resource name
   */
  private Document getDocumentFromMDSSession(DumpWriter dw,
                                             String resourceName)
  {
    dw.dumpln("Calling MDSSession.getMetadataObject()");
    dw.dumpln();
    // This lookup and cast sit outside the try. A failure here propagates to the caller instead of
    // being written as a stack trace by this method.
    MDSSession session = (MDSSession) ADFContext.findCurrent().
                                             getMDSSessionAsObject();
    // find the MO using the MDSSession
    try
    {
      MetadataObject mo = session.getMetadataObject(resourceName);
      if (mo != null)
      {
        return mo.getDocument();
      }
      dw.dumpln("Null MO found for " + resourceName);
    }
    catch (Throwable t)
    {
      dumpThrowable(dw, t);
    }
    
    return null;
  }

  /**
   * Gets the document from the MOResolver using the resource name and
   * the MDSSession in the ADF Context.
   * @param dw DumpWriter instance to dump to
   * @param resourceName resource name
   * @return Document fetched from MetadataObject returned by MOResolver.
   */
  private Document getDocumentFromMOResolver(DumpWriter dw, 
                                             String resourceName)
  {
    dw.dumpln("Calling MOResolver.getMetadataObjects()");
    dw.dumpln();
    // As in getDocumentFromMDSSession, a failure here escapes this method's try.
    MDSSession session = (MDSSession) ADFContext.findCurrent().
                                             getMDSSessionAsObject();
    try
    {
      // get the metadata object
      Collection<MetadataObject> mos = MOResolver.getMetadataObjects(
        resourceName, session);

      if (mos == null || mos.isEmpty())
      {
        dw.dumpln("Did not find MO(s) " + resourceName + 
                  " by calling MOResolver.getMetadataObjects()");
      }
      else
      {
        // Only the first metadata object is used, even when several match.
        MetadataObject mo = mos.iterator().next();
        if (mo != null)
        {
          return mo.getDocument();
        }
        dw.dumpln("Null MO found for " + resourceName);
      }
    }
    catch (Throwable t)
    {
      dumpThrowable(dw, t);
    }
    
    return null;
  }

  /**
   * Dumps a Throwable's stack trace to the given DumpWriter.  
   * @param dw DumpWriter instance to dump to
   * @param t Throwable to dump
  */
  private void dumpThrowable(DumpWriter dw, Throwable t)
  {
    StringWriter writer = new StringWriter();
    // printStackTrace also writes the cause chain, so nested failures show up in full.
    t.printStackTrace(new PrintWriter(writer));
    String stackTrace = writer.toString();
    dw.dumpln(stackTrace);
  }
  
  /**
   * Method to generate a dump for a given Scope Map.
   * @param dw DumpWriter to dump to
   * @param scopeMap Map to dump
   * @param scopeName Name of the map
   */
  private void dumpScopeMap(DumpWriter dw, 
                            Map<? extends Object, ? extends Object> scopeMap,
                            String scopeName)
  {
    dw.dumpln();
    dw.dumpln(scopeName);
    // The argument is a regular expression, so "." matches every character. The underline has the
    // same length as the name, e.g. "Session Scope" (13 characters) gives 13 dashes.
    String dashes = scopeName.replaceAll(".", "-");
    dw.dumpln(dashes);
    // A null scopeMap would throw here, so callers must pass a map.
    if (scopeMap.isEmpty())
    {
      dw.dumpln("<empty map>");
    }
    else
    {
      for (Map.Entry<? extends Object, ? extends Object> e : 
        scopeMap.entrySet())
      {
        dw.dumpln(String.format("- %s --> %s", e.getKey(), e.getValue()));
      }
    }
  }

  /**
   * Methodto display Manifest information for the ADFc library that
   * contains this AdfcDiagnosticDump class.
   * @param dw DumpWriter instance to dump to
   */
  private void dumpManifestInfo(DumpWriter dw) 
  {
    dw.dumpln();
    dw.dumpln("ADFc Version Information:");
    Class clazz = AdfcDiagnosticDump.class;
    String className = clazz.getSimpleName() + ".class";
    // A simple name is resolved relative to this class's own package, so this finds this class
    // file.
    String classPath = clazz.getResource(className).toString();
    // Only archive URLs contain the '!' separator used below. A class loaded from a directory has
    // no manifest to read here.
    if (!classPath.startsWith("jar") &&
        !classPath.startsWith("zip"))
    {
      dw.dumpln("No manifest available");
    }
    else
    {
      try
      {
        // Keeps everything up to and including the last '!' of the archive URL. For example
        // "jar:file:/lib/adfc.jar!/oracle/.../AdfcDiagnosticDump.class" becomes
        // "jar:file:/lib/adfc.jar!/META-INF/MANIFEST.MF". Without a '!', the prefix is empty and
        // the relative path fails as a URL. MalformedURLException is an IOException, so that ends
        // in "Cannot read manifest".
        String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) +
          "/META-INF/MANIFEST.MF";
        Manifest manifest;
        try (InputStream in = new URL(manifestPath).openStream())
        {
          manifest = new Manifest(in);
        }
        Attributes attrs = manifest.getMainAttributes();
        //iterate over the manifest attributes and dump them
        for (Map.Entry<Object, Object> entry :attrs.entrySet())
        {
          dw.dumpln(String.format("  %s = %s", entry.getKey(), entry.getValue()));
        }
      }
      catch (IOException ioe)
      {
        dw.dumpln("Cannot read manifest");
      }
    }        
  }
 
  /**
   * The run mode is always synchronous, yet executeDump still checks IncidentFacts.isSynchronous()
   * and writes no ADFc state when it is false.
   */
  public DiagnosticDump.DumpRunMode getRunMode()
  {
    return DiagnosticDump.DumpRunMode.SYNCHRONOUS;
  }
}
