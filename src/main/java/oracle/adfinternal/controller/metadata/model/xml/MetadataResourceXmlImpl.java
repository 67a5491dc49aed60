package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.AdfcElementFactory;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML parser implementation that represents each XML file as
 * a MetadataResource which can contain control flow rules,
 * activities, task flow definitions and managed beans.
 */
public class MetadataResourceXmlImpl
  extends PageFlowXmlImpl
  implements MetadataResource, MetadataResourceMobile
{
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(MetadataResourceXmlImpl.class);

  private Map<TaskFlowId, ? extends TaskFlowDefinition> mTaskFlowDefinitions =
    Collections.emptyMap();
  private List<String> mResourceNames;
  private AdfcElementFactory mFactory;
  // Task flow ids being parsed on the current thread, used to detect
  // cyclic template references
  @CodeSharingSafe("MutableStaticField")
  private static ThreadLocal<List<TaskFlowId>> sTaskFlowIds =
    new ThreadLocal<List<TaskFlowId>>();
  // True when the resource's root element is adfc-mobile-config
  private boolean mIsMobile;

  protected MetadataResourceXmlImpl()
  {
    super();
  }

  protected MetadataResourceXmlImpl(MetadataResourceXmlImpl resource)
  {
    super(resource);
    // The copy shares the maps, the list and the element factory with the source; nothing is
    // copied.
    mTaskFlowDefinitions = resource.mTaskFlowDefinitions;
    mResourceNames = resource.mResourceNames;
    mFactory = resource.mFactory;
    mIsMobile = resource.mIsMobile;
  }

  public String getName()
  {
    return getParsingContext().getDocumentName();
  }

  @SuppressWarnings("deprecation")
  public Map<ActivityId, ControlFlowRule> getAdfControlFlowRules()
  {
    return getControlFlowRules();
  }

  /**
   * Returns the control flow rules typed as their mobile interface.
   */
  @SuppressWarnings("deprecation")
  public Map<ActivityId, ControlFlowRuleMobile> getMobileAdfControlFlowRules()
  {
    // A new map is built on each call. Every rule is cast, so each one must implement
    // ControlFlowRuleMobile.
    Map<ActivityId, ControlFlowRule> rules = getAdfControlFlowRules();
    Map<ActivityId, ControlFlowRuleMobile> mobileRules =
      new HashMap<ActivityId, ControlFlowRuleMobile>(rules.size());
    for (Map.Entry<ActivityId, ControlFlowRule> entry : rules.entrySet())
    {
      mobileRules.put(entry.getKey(),
                      (ControlFlowRuleMobile)entry.getValue());
    }
    return mobileRules;
  }

  @SuppressWarnings("deprecation")
  public Map<ActivityId, Activity> getAdfActivities()
  {
    return getActivities();
  }

  public Map<TaskFlowId, TaskFlowDefinition> getTaskFlowDefinitions()
  {
    // The field holds TaskFlowDefinitionXmlImpl values behind an unmodifiable map. The cast only
    // widens the value type for callers who read it.
    return (Map<TaskFlowId, TaskFlowDefinition>)mTaskFlowDefinitions;
  }

  /**
   * Returns the task flow definitions typed as their mobile interface.
   */
  public Map<TaskFlowId, TaskFlowDefinitionMobile> getMobileTaskFlowDefinitions()
  {
    Map<TaskFlowId, TaskFlowDefinition> taskFlows =
      getTaskFlowDefinitions();
    Map<TaskFlowId, TaskFlowDefinitionMobile> mobileTaskFlows =
      new HashMap<TaskFlowId, TaskFlowDefinitionMobile>(taskFlows.size());
    for (Map.Entry<TaskFlowId, TaskFlowDefinition> entry :
      taskFlows.entrySet())
    {
      // Every definition is cast, so each one must be a TaskFlowDefinitionXmlImpl.
      mobileTaskFlows.put(entry.getKey(),
                          (TaskFlowDefinitionXmlImpl)entry.getValue());
    }
    return mobileTaskFlows;
  }

  public TaskFlowDefinition getMutableTaskFlowDefinition(
    String taskFlowId)
  {
    // Returns null when modification is not allowed, when the id is blank, when it names no
    // definition, or when it names a template.
    if (!checkModificationAllowed())
      return null;

    ParsingContext pc = getParsingContext();
    String docName = pc.getDocumentName();

    // trim the taskFlowIdArg
    String trimmed = XmlUtil.nullifyAndTrim(taskFlowId);
    if ( trimmed == null )
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_TASKFLOW_ID");
      return null;
    }

    TaskFlowId id = new TaskFlowId(docName, trimmed);
    TaskFlowDefinition taskFlowDef =  mTaskFlowDefinitions.get(id);
    if (taskFlowDef == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_TASKFLOW_NOT_FOUND",
                  new String[] {trimmed, docName});
      return null;
    }

    if (taskFlowDef.isTemplate())
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NO_TEMPLATE_CUSTOMIZATIONS");
      return null;
    }

    // A definition that uses a template is parsed again from its node with no template merged in.
    // The change then applies only to the definition's own content. The cached definition in the
    // map is left as it is.
    if (taskFlowDef.getTemplateId() != null)
    {
      ParsingContext noTemplatePc =
        new ParsingContext(pc.getDocumentName(), id, pc.getLocation(), true);
      taskFlowDef =
         TaskFlowDefinitionXmlImpl.parse(noTemplatePc, getDocument(),
                                         taskFlowDef.getNode(), null,
                                         !performIntegrityValidation());
    }

    return taskFlowDef;
  }

  /**
   * Returns the mutable task flow definition typed as its mobile interface,
   * or null if it is not an XML implementation.
   */
  public TaskFlowDefinitionMobile getMutableMobileTaskFlowDefinition(
    String taskFlowId)
  {
    TaskFlowDefinition taskFlow = getMutableTaskFlowDefinition(taskFlowId);
    if (taskFlow instanceof TaskFlowDefinitionXmlImpl)
      return (TaskFlowDefinitionXmlImpl)taskFlow;
    else
      return null;
  }

  public List<String> getMetadataResourceNames()
  {
    return mResourceNames;
  }

  /**
   * Builds a parsing configuration and context from the given values and
   * parses the document.
   * @param document
   * @param documentName
   * @param location
   * @param isMutable
   * @param isCustomized
   * @param validateRootElement
   * @param skipIntegrityValidation
   * @return MetadataResource The object returned from parsing
   */
  public static MetadataResource parse(Document document,
                                       String documentName,
                                       String location,
                                       boolean isMutable,
                                       boolean isCustomized,
                                       boolean validateRootElement,
                                       boolean skipIntegrityValidation)
  {
    // Turning off root element validation turns on customizations. handleNullRootTag depends on
    // this to accept a document with no root element.
    ParsingConfig config =
      new ParsingConfigImpl.Builder().resourceName(documentName).
        skipIntegrityValidation(skipIntegrityValidation).
        useCustomizations(!validateRootElement).
        mutable(isMutable).build();
    ParsingContext.Builder builder = new ParsingContext.Builder();
    builder.documentName(documentName).location(location).
      isMutable(isMutable).isCustomized(isCustomized);
    ParsingContext pc = builder.build();
    return parse(document,config, pc);
  }

  /**
   * Parses an XML resource DOM.
   *
   * Returns null if the document or the resource name is null.
   *
   * @param document       The parsed DOM for the resource
   * @param config         The parsing configuration, including the
   *                       resource name
   * @param parsingContext The parsing context for the resource
   * @return               Parsed metadata
   * @throws ParsingException
   */
  public static MetadataResource parse(Document document,
                                       ParsingConfig config,
                                       ParsingContext parsingContext)
  {
    String documentName = config.getResourceName();
    Timer parseTimer =
      LogUtils.getTimer(ControllerTimerDef.METADATA_PARSE, documentName);
    final TimedEvent te =
      LogUtils.createTimedEvent(TimedEventKey.PARSE_DOCUMENT, LOG, parseTimer);
    ParsingContext pc = parsingContext;

    if (te.isEnabled())
    {
      te.addContext(TimedEvent.CONTEXT.DOCUMENT, pc.getDocumentName());
      te.addContext(TimedEvent.CONTEXT.FILE_NAME, pc.getLocation());
    }
    try
    {
      te.start();

      // A null document or name gives null rather than an exception.
      if ((document == null) || (documentName == null))
      {
        LOG.warning("NULL_DOM_OR_NAME", documentName);
        return null;
      }

      // Use the shared parsing context for the non-mutable
      // /WEB-INF/adfc-config.xml resource when timing is disabled.
      if ( !te.isEnabled() &&
           documentName.equals("/WEB-INF/adfc-config.xml") &&
           (config.isMutable() == false) )
      {
        // The shared context replaces the one passed in, so the caller's location and
        // customization flags are not used for this resource.
        pc = ParsingContext.WEB_INF_ADFC_CONFIG_NON_MUTABLE_PARSING_CONTEXT;
      }

      // Remove the TaskFlowId objects belonging to the resource being
      // parsed from the sTaskFlowIds list, so that re-parsing this resource
      // is not reported as a cyclic template reference.
      removeTaskFlowIdsForCurrentResource(documentName);

      Element docElement = document.getDocumentElement();
      if (docElement == null)
      {
        LOG.warning("NULL_DOC_ELEMENT", documentName);
        return handleNullRootTag(config, pc, document, documentName);
      }
      
      String root = docElement.getNodeName();
      boolean isMobile = handleRootTag(pc, root, documentName);
      ParsingContext.Builder pcb = new ParsingContext.Builder(pc);
      // The mobile flag is set before any child is parsed, so every parser below sees it through
      // pc.
      pc = pcb.isMobile(isMobile).build();
      List<Node> activityNodes = new ArrayList<Node>();
      List<Node> taskFlowDefNodes = new ArrayList<Node>();
      List<Node> ruleNodes = new ArrayList<Node>();
      List<Node> beanNodes = new ArrayList<Node>();
      List<Node> resourceNameNodes = new ArrayList<Node>();
      ActivityId exceptionHandler = null;
      // UI info is read from the root element itself. This is why display-name, description and
      // icon are skipped in the loop below.
      UIInfo uiInfo = UIInfoXmlImpl.parse(pc, docElement);
      NodeList kids = docElement.getChildNodes();
      int count = kids.getLength();

      // Iterate over children
      LOG.fine("ADFc: parse(" + documentName + "): " +
                 count + " child node(s) found");
      for (int i = 0; i < count; i++)
      {
        Node node = kids.item(i);
        if (node.getNodeType() != Node.ELEMENT_NODE)
          continue;

        String name = node.getNodeName();
        if (name.equals("control-flow-rule"))
        {
          ruleNodes.add(node);
        }
        else if(name.equals("task-flow-definition") ||
                name.equals("task-flow-template"))
        {
          taskFlowDefNodes.add(node);
        }
        else if (name.equals("managed-bean"))
        {
          beanNodes.add(node);
        }
        else if (name.equals("exception-handler"))
        {
          // NOTE: Preserve just one global
          //       exception handler activity reference.
          exceptionHandler =
            TaskFlowDefinitionXmlImpl.parseExceptionHandler(pc, node);
        }
        else if (name.equals("metadata-resource"))
        {
          resourceNameNodes.add(node);
        }
        else if (name.equals("display-name") ||
                 name.equals("description") ||
                 name.equals("icon"))
        {
          // ignore down here. The adfc-config uiinfo piece is parsed
          // and handled earlier up above
        }
        else if (ActivityParsingLogicFactory.isValidActivityType(name))
        {
          activityNodes.add(node);
        }
        else
        {
          LOG.warning("PARSE_UNKNOWN_ELEMENT",
                      XmlUtil.addLocation(LOG, pc, name, "adfc-config"));
        }
      }

      //
      // Parse control flow rule arcs, grouped by the "from" activity:
      //
      Map<ActivityId, ControlFlowRule> adfControlFlowRules =
        ControlFlowRuleXmlImpl.parseAndCombineControlFlowRules(pc,
                                                               ruleNodes,
                                                               Collections.<ActivityId, ControlFlowRule>
                                                               emptyMap());

      //
      // Parse activities:
      //
      Map<ActivityId, Activity> adfActivities =
        parseActivities(pc, activityNodes);

      // Parse task flow definitions into a map keyed by task flow id
      int size = taskFlowDefNodes.size();
      Map<TaskFlowId, TaskFlowDefinitionXmlImpl> taskFlowDefinitions =
        new HashMap<TaskFlowId, TaskFlowDefinitionXmlImpl>((int)(size/0.75F)+1);
      if (size > 0)
      {
        List<TaskFlowId> taskFlowIdsFromNodes =
          new ArrayList<TaskFlowId>(size);
        for (Node defNode : taskFlowDefNodes)
        {
          TaskFlowId taskFlowId =
            TaskFlowDefinitionXmlImpl.parseTaskFlowId(documentName,
                                                      pc.getLocation(),
                                                      defNode);
          ParsingContext.Builder builder = new ParsingContext.Builder();
          builder.documentName(documentName).
            location(pc.getLocation());
          builder.isMutable(pc.isMutable()).
            isCustomized(pc.isCustomized()).
            taskFlowId(taskFlowId).isMobile(pc.isMobile());
          ParsingContext taskFlowPc = builder.build();
          TaskFlowDefinitionXmlImpl taskFlowDef =
            parseTaskFlowDefinition(taskFlowPc, document, taskFlowDefNodes,
                                    defNode, taskFlowDefinitions,
                                    config.isSkipIntegrityValidation());
          // A node with no task flow id comes back as null and is left out.
          if (taskFlowDef != null)
          {
            // taskFlowIdsFromNodes only records ids handled by this loop. A template that was
            // stored earlier through recursion therefore does not trigger a duplicate warning. For
            // a real duplicate, the later definition replaces the earlier one in the map.
            if (taskFlowIdsFromNodes.contains( taskFlowId ))
            {
              LOG.warning("DUPLICATE_TASKFLOW_ID",
                          XmlUtil.addLocation(LOG, pc,
                                              taskFlowId.getLocalTaskFlowId()));
            }
            taskFlowDefinitions.put(taskFlowId, taskFlowDef);
            taskFlowIdsFromNodes.add(taskFlowId);
          }
        }
      }

      //
      // Parse bean declarations:
      //
      Map<String, ManagedBean> beans = parseBeans(pc, beanNodes,
                                                  Collections.<String,ManagedBean>emptyMap());

      //
      // Parse metadata resource names:
      //
      List<String> resourceNames = parseResourceNames(pc, resourceNameNodes);

      //
      // Construct metadata resource object:
      //
      Builder builder = (new Builder()).
        taskFlowDefinitions( taskFlowDefinitions).
        resourceNames(resourceNames).mobile(isMobile);
      builder.controlFlowRules(adfControlFlowRules).
        activities(adfActivities).beans(beans).
        exceptionHandler( exceptionHandler).
        uiInfo(uiInfo).
        performIntegrityValidation(!config.isSkipIntegrityValidation()).
        parsingContext(pc);

      // The DOM is kept only for mutable or DOM-preserving parses. Otherwise the resource holds no
      // node or document for the mutation methods to edit.
      if (pc.isMutable() || config.isPreserveDOM() )
      {
        builder.node(docElement).document(document);
      }
      MetadataResourceXmlImpl resource = builder.build();
      // Page flow setup needs the built resource, so it runs after build().
      resource.setUpPageFlow(adfControlFlowRules.values(), resource);
      // stop() runs only on the successful path. cleanup() in finally runs on every exit,
      // including null returns and parsing exceptions.
      te.stop();
      return resource;
    }
    finally
    {
      te.cleanup();
    }
  }

  /**
   * When customizations are in use, a document with no root element produces an empty resource
   * with no rules, activities or task flows. Otherwise WRONG_ROOT_TAG is thrown with "null" as the
   * root name.
   */
  private static MetadataResource handleNullRootTag(ParsingConfig config,
                                                    ParsingContext pc,
                                                    Document document,
                                                    String documentName)
  {
    // If the doc element is null, i.e. there is no root element,
    // this is only acceptable if customizations are used.
    if (config.isUseCustomizations() == false )
    {
      throw XmlUtil.createAndLogParsingException(pc, ExceptionKey.WRONG_ROOT_TAG,
                                           null, "null", documentName);

    }

    MetadataResourceXmlImpl.Builder builder = new MetadataResourceXmlImpl.Builder();
    builder.parsingContext(pc).
      performIntegrityValidation(!config.isSkipIntegrityValidation());
    // The document is kept only when mutable, so element factories have a DOM to build on.
    if (pc.isMutable())
      builder.document(document);
    return builder.build();
  }

  /**
   * Checks the root tag for either "adfc-config" or "adfc-mobile-config"
   * @param pc
   * @param root
   * @param documentName
   * @return true if the root tag was "adfc-mobile-config"
   */
  private static boolean handleRootTag(ParsingContext pc, String root,
                                       String documentName)
  {
    // Any other root element is rejected with WRONG_ROOT_TAG.
    if (root.equals("adfc-config") == false &&
        root.equals("adfc-mobile-config") == false)
    {
      throw XmlUtil.createAndLogParsingException(pc, ExceptionKey.WRONG_ROOT_TAG,
                                           null, root, documentName);
    }
    if (root.equals("adfc-mobile-config"))
      return true;
    else
      return false;
  }

  /**
   * Parses one definition, recursing first into a same-document template that has not been parsed
   * yet. taskFlowDefs is filled in as templates are parsed, and the thread-local id list guards
   * against cyclic template chains.
   */
  protected static TaskFlowDefinitionXmlImpl
  parseTaskFlowDefinition(ParsingContext pc,
                          Document document,
                          List<Node> nodes,
                          Node node,
                          Map<TaskFlowId, TaskFlowDefinitionXmlImpl> taskFlowDefs,
                          boolean skipIntegrityValidation)
  {
    TaskFlowId taskFlowId = pc.getTaskFlowId();
    // A node without an id yields null before any timing starts.
    if (taskFlowId == null)
    {
      return null;
    }

    Timer parseTimer =
      LogUtils.getTimer(ControllerTimerDef.METADATA_PARSE,
                        pc.getDocumentName());
    TimedEvent te =
      LogUtils.createTimedEvent(TimedEventKey.PARSE_TASKFLOW, LOG, parseTimer);
    if (te.isEnabled())
    {
      te.addContext(pc);
    }
    te.start();

    //
    // Create the task flow definition
    //

    String docName = pc.getDocumentName();

    // Only the outermost call on a thread creates the list and records that it did, so the finally
    // block removes it there and nowhere else. Nested calls made while resolving templates share
    // the same list.
    boolean setThreadLocal = false;
    TaskFlowDefinitionXmlImpl definition = null;
    try
    {
      // Make sure there are no recursive references (for IDS)
      List<TaskFlowId> taskFlowIds = sTaskFlowIds.get();
      if (taskFlowIds == null)
      {
        taskFlowIds = new ArrayList<TaskFlowId>();
        sTaskFlowIds.set(taskFlowIds);
        setThreadLocal = true;
      }
      // The id is added before the template is resolved. While a template chain is being parsed,
      // the list then holds every definition still waiting on its template, which is what the
      // cycle check below tests against.
      taskFlowIds.add(taskFlowId);

      //
      // Check if the template was declared
      //
      TaskFlowId templateId =
        TaskFlowDefinitionXmlImpl.parseTemplateId(pc, node);
      
      // Template inheritance must not be cyclic
      if (templateId != null)
      {
        // A template id that is already in the list is still being parsed further up the chain.
        // For example, A uses B as its template and B uses A.
        if (taskFlowIds.contains(templateId))
        {
          // Reset the contents of the thread local before failing
          sTaskFlowIds.set(null);
          throw XmlUtil.createAndLogParsingException(pc,
                                               ExceptionKey.CYCLIC_TEMPLATE_REF,
                                               null, templateId, taskFlowId);
        }
      }
        
      // The template can be defined in the same MetadataResource,
      // or it can be registered via a separate MetadataResource.
      TaskFlowDefinitionXmlImpl template = null;
      if (templateId != null)
      {
        //
        // Check if the template was defined in the same document
        //
        String docNameWithSlash = docName;
        // Template ids carry a document name with a leading slash. For example,
        // "WEB-INF/flows.xml" becomes "/WEB-INF/flows.xml" before the comparison, so a
        // same-document template is still found.
        if (docNameWithSlash.charAt(0) != '/')
        {
          docNameWithSlash = '/' + docNameWithSlash;
        }
        if (templateId.getDocumentName().equals(docNameWithSlash))
        {
          //
          // Check if the template was already converted to a runtime object
          //
          template = taskFlowDefs.get(templateId);
          if (template == null)
          {
            //
            // Find the template node and parse it
            //
            Node templateNode =
              getTemplateNode(nodes, templateId.getLocalTaskFlowId());
            // If no node has the template's id, template stays null and the definition is parsed
            // as if it had no template.
            if (templateNode != null)
            {
              // The template's context is built only from the document name, id, location and
              // mutability. The customization and mobile flags are not passed on.
              ParsingContext templatePc =
                new ParsingContext(templateId.getDocumentName(),
                                   templateId,
                                   pc.getLocation(),
                                   pc.isMutable());
              template =
                parseTaskFlowDefinition(templatePc, document,
                                        nodes, templateNode, taskFlowDefs,
                                        skipIntegrityValidation);
              if (template != null)
              {
                // The parsed template is stored in the shared map. When the outer loop later
                // reaches the template's own node, the lookup below returns this object instead of
                // parsing it a second time.
                taskFlowDefs.put(templateId, template);
              }
            }
          }
        }
        else
        {
          // The template was not defined in the same document;
          // get it from the MetadataService.
          template =
            (TaskFlowDefinitionXmlImpl)MetadataService.getInstance().
              getTaskFlowTemplate(templateId);
        }

        if (te.isEnabled())
        {
          te.addContext(TimedEvent.CONTEXT.TEMPLATE_ID, templateId);
        }
      }
      //
      // Parse task flow definition
      //
      TaskFlowDefinitionXmlImpl taskFlowDef = taskFlowDefs.get(taskFlowId);
      if (taskFlowDef != null)
      {
        // Already parsed, e.g. as the template of another definition
        return taskFlowDef;
      }
      // Remove taskFlowId from the taskFlowIds thread local so that
      // ExceptionKey.CYCLIC_TEMPLATE_REF is not falsely thrown.
      taskFlowIds.remove(taskFlowId);
      definition =
          TaskFlowDefinitionXmlImpl.parse(pc, document, node,
                                          template,
                                          skipIntegrityValidation);
      // A definition that parses to null is returned as null without checking its default
      // activity.
      if (definition != null)
        checkDefaultActivity(pc, definition, taskFlowId,
                             skipIntegrityValidation);
    }
    finally
    {
      if (setThreadLocal)
      {
        sTaskFlowIds.remove();
      }
      te.stop();
      te.cleanup();
    }

    return definition;
  }

  private static void checkDefaultActivity(ParsingContext pc,
                                           TaskFlowDefinition definition,
                                           TaskFlowId taskFlowId,
                                           boolean skipIntegrityValidation)
  {
    // Templates need no default activity. Skipping integrity validation also skips this check.
    if (definition.isTemplate() || skipIntegrityValidation)
      return;

    // ensure the default activity is defined,
    // and that it exists
    ActivityId defaultId = definition.getDefaultActivityId();
    if (defaultId == null)
    {
      throw XmlUtil.createAndLogParsingException(pc,
                                           ExceptionKey.CANNOT_FIND_DEFAULT_ACTIVITY,
                                           null, taskFlowId);
    }
    // The default activity must be one of the definition's own activities, not just declared.
    if (definition.getActivities().get(defaultId) == null)
    {
      throw XmlUtil.createAndLogParsingException(pc,
                                           ExceptionKey.DEFAULT_ACTIVITY_DOES_NOT_EXIST,
                                           null, defaultId.getLocalActivityId(),
                                           taskFlowId);
    }
  }

  /**
   * Returns the first node whose id attribute matches. Nodes without an id are skipped, and null
   * means the template is not in this document.
   */
  private static Node getTemplateNode(List<Node> nodes, String localTaskFlowId)
  {
    for (Node node : nodes)
    {
      String id = XmlUtil.getAttributeText(node, "id");
      if ((id != null) && id.equals(localTaskFlowId))
      {
        return node;
      }
    }
    return null;
  }

  /**
   * Drops every id from this document out of the thread-local list, so that parsing the same
   * document again on this thread is not seen as a cycle.
   */
  private static void removeTaskFlowIdsForCurrentResource(String docName)
  {
    List<TaskFlowId> taskFlowIds = sTaskFlowIds.get();
    if (taskFlowIds != null)
    {
      Iterator ids = taskFlowIds.iterator();
      while (ids.hasNext())
      {
        TaskFlowId id = (TaskFlowId) ids.next();
        if (id.getDocumentName().equals(docName))
        {
          ids.remove();
        }
      }
    }
  }

  /**
   * An empty list gives an immutable empty map. When ids repeat, the later activity replaces the
   * earlier one, and the warning is logged only when warnings are enabled.
   */
  private static Map<ActivityId, Activity>
  parseActivities(ParsingContext pc,
                  List<Node> activityNodes)
  {
    int size = activityNodes.size();
    if (size == 0)
      return Collections.emptyMap();

    Map<ActivityId, Activity> adfActivities =
      new HashMap<ActivityId, Activity>((int)(size/0.75F)+1);

    for (Node activityNode : activityNodes)
    {
      Activity activity = ActivityXmlImpl.parse(pc, activityNode);

      if (activity != null)
      {
        ActivityId id = activity.getId();
        if ((adfActivities.get(id) != null) && LOG.isWarning())
        {
          String location = XmlUtil.getLocation(LOG, pc);
          LOG.warning("DUPLICATE_ACTIVITY",
                      XmlUtil.addLocation(LOG, pc, id.toString(), location));
        }
        adfActivities.put(id, activity);
      }
    }

    return adfActivities;
  }

  /**
   * Blank names are skipped. For a repeated name the first one is kept, a warning is logged, and
   * document order is preserved.
   */
  private static List<String> parseResourceNames(ParsingContext pc,
                                                 List<Node> nameNodes)
  {
    List<String> names = new ArrayList<String>(nameNodes.size());

    for (Node nameNode : nameNodes)
    {
      String name = XmlUtil.getNullifiedAndTrimmedNodeText(nameNode);
      if (name != null)
      {
        if (names.contains(name))
        {
          LOG.warning("DUPLICATE_RESOURCE_NAME",
                      XmlUtil.addLocation(LOG, pc, name));
        }
        else
        {
          names.add(name);
        }
      }
    }
    return names;
  }

  /**
   * Adds an existing task flow definition's node to the metadata DOM.
   * @param taskFlowDef This is the taskFlowDefinition to be added.
   *  Note: This call is expected to only be used for mutable metadata objects.
   * @return true if the node has been successfully inserted. False
   *        if modification is not allowed, if taskFlowDef is null, if there
   *        is a duplicate id already in there, or if a problem happened
   *        while inserting the node.
   */
  public  boolean addTaskFlowDefinition(TaskFlowDefinition taskFlowDef)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }
    ParsingContext pc = getParsingContext();
    if (taskFlowDef == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_TASKFLOW");
      return false;
    }
    TaskFlowId id = taskFlowDef.getTaskFlowId();

    // Only definitions parsed from the document are checked for a duplicate id.
    if (mTaskFlowDefinitions.get(id) != null)
    {
      LOG.warning("DUPLICATE_TASKFLOW_ID",
                  XmlUtil.addLocation(LOG, pc, id.getLocalTaskFlowId()));
      return false;
    }

    // Only the DOM node is inserted. The parsed task flow map is unmodifiable and is not changed.
    return XmlUtil.insertNode(pc, this.getNode(), taskFlowDef.getNode());
  }

  /**
   * Adds a mobile task flow definition if it is an XML implementation.
   */
  public boolean addMobileTaskFlowDefinition(
    TaskFlowDefinitionMobile taskFlowDef)
  {
    if (taskFlowDef instanceof TaskFlowDefinitionXmlImpl)
      return addTaskFlowDefinition((TaskFlowDefinitionXmlImpl)taskFlowDef);
    else
      return false;
  }

  /**
   * Returns a string representation of this object.
   */
  public String toString()
  {
    return getName();
  }

  /**
   * Indicates whether this resource was parsed as mutable.
   */
  public boolean isMutable()
  {
    return getParsingContext().isMutable();
  }

  /**
   * Indicates whether the parsed resource is a mobile metadata resource.
   */
  public boolean isMobile()
  {
    return mIsMobile;
  }

  /**
   * Returns the AdfcElementFactory for building elements on this
   * MetadataResource
   */
  public AdfcElementFactory getElementFactory()
  {
    if (!checkModificationAllowed())
    {
      return null;
    }

    // The factory is created once per instance, on first use, and reused after that.
    if (mFactory == null)
    {
      mFactory =
          new AdfcElementFactoryXmlImpl(getParsingContext(),
                                        getDocument(),
                                        performIntegrityValidation());
    }

    return mFactory;
  }

  void setElementFactory(AdfcElementFactory factory)
  {
    mFactory = factory;
  }

  /**
   * A builder for constructing MetadataResourceXmlImpl instances immutably.
   */
  public static class Builder
    extends PageFlowXmlImpl.Builder
  {
    private Map<TaskFlowId, TaskFlowDefinitionXmlImpl> mTaskFlowDefinitions =
      Collections.emptyMap();
    private List<String> mResourceNames = Collections.emptyList();
    private boolean mIsMobile;

    public Builder() {}

    public Builder
    taskFlowDefinitions(Map<TaskFlowId, TaskFlowDefinitionXmlImpl> taskFlowDefinitions)
    {
      mTaskFlowDefinitions = taskFlowDefinitions;
      return this;
    }

    public Builder resourceNames(List<String> resourceNames)
    {
      mResourceNames = resourceNames;
      return this;
    }

    public Builder mobile(boolean mobile)
    {
      mIsMobile = mobile;
      return this;
    }

    public MetadataResourceXmlImpl build()
    {
      MetadataResourceXmlImpl built = new MetadataResourceXmlImpl();
      init(built);
      return built;
    }

    protected void init(MetadataResourceXmlImpl built)
    {
      super.init(built);
      // These are unmodifiable views over the builder's map and list. Callers cannot change them
      // through the resource, but later changes to the originals would still show through.
      built.mTaskFlowDefinitions =
          Collections.unmodifiableMap(mTaskFlowDefinitions);
      built.mResourceNames = Collections.unmodifiableList(mResourceNames);
      built.mIsMobile = mIsMobile;
    }
  }
}
