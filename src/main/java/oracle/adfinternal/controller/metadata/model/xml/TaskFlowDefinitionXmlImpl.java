package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.ParsingException;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.DataControlScopeType;
import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.Outcome;
import oracle.adf.controller.metadata.model.PageFlowScopeBehaviorType;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Security;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;
import oracle.adf.controller.metadata.model.TaskFlowInputParameter;
import oracle.adf.controller.metadata.model.TaskFlowReentry;
import oracle.adf.controller.metadata.model.TaskFlowReturn;
import oracle.adf.controller.metadata.model.TransactionType;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.Visibility;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskFlowDefinitionXmlImpl
  extends PageFlowXmlImpl 
  implements TaskFlowDefinition, TaskFlowDefinitionMobile
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowDefinitionXmlImpl.class);
  private TaskFlowId mTemplateId; 
  private ActivityId mDefaultActivityId;
  private Map<String, TaskFlowInputParameter> mInputs; 
  private Map<String, NamedParameter> mOutputs;
  private TaskFlowReentry mReentry;
  private String mFinalizer; 
  private String mSavePointFinalizer;  
  private String mInitializer;
  private boolean mIsTrain;
  private boolean mIsCritical;
  private boolean mIsTemplate;
  private boolean mUsePageFragments;
  private DataControlScopeType mDataControlScopeType;
  private TransactionType mTransactionType;
  /**
   * Save points are on unless a no-save-point element turns them off, in both the builder and the
   * parse defaults.
   */
  private boolean mDoSavePoint = true;
  private Visibility mVisibility;
  private PageFlowScopeBehaviorType mPageFlowScopeBehaviorType;

  protected static class Builder extends PageFlowXmlImpl.Builder
  {
    private TaskFlowId mTemplateId;
    private ActivityId mDefaultActivityId;
    /**
     * Empty by default so init can always wrap them. Callers should pass empty maps instead of
     * null.
     */
    private Map<String, TaskFlowInputParameter> mInputs = Collections.emptyMap();
    private Map<String, NamedParameter> mOutputs = Collections.emptyMap();
    private TaskFlowReentry mReentry;
    private String mFinalizer; 
    private String mSavePointFinalizer; 
    private String mInitializer;
    private boolean mIsTrain;
    private boolean mIsCritical;
    private boolean mIsTemplate;
    private boolean mUsePageFragments;
    private DataControlScopeType mDataControlScopeType;
    private TransactionType mTransactionType;
    private boolean mDoSavePoint = true;
    private Visibility mVisibility;
    private PageFlowScopeBehaviorType mPageFlowScopeBehaviorType;

    public Builder()
    {
    }

    public Builder templateId(TaskFlowId templateId)
    {
      mTemplateId = templateId;
      return this;
    }

    public Builder defaultActivityId(ActivityId defaultActivityId)
    {
      mDefaultActivityId = defaultActivityId;
      return this;
    }

    public Builder inputParameters(Map<String, TaskFlowInputParameter> inputs)
    {
      mInputs = inputs;
      return this;
    }

    public Builder returnValues(Map<String, NamedParameter> outputs)
    {
      mOutputs = outputs;
      return this;
    }

    public Builder taskFlowReentry(TaskFlowReentry reentry)
    {
      mReentry = reentry;
      return this;
    }

    public Builder finalizer(String finalizer)
    {
      mFinalizer = finalizer;
      return this;
    }

    public Builder savePointFinalizer(String savePointFinalizer)
    {
      mSavePointFinalizer = savePointFinalizer;
      return this;
    }

    public Builder initializer(String initializer)
    {
      mInitializer = initializer;
      return this;
    }

    public Builder isTrain(boolean isTrain)
    {
      mIsTrain = isTrain;
      return this;
    }

    public Builder isCritical(boolean isCritical)
    {
      mIsCritical = isCritical;
      return this;
    }

    public Builder isTemplate(boolean isTemplate)
    {
      mIsTemplate = isTemplate;
      return this;
    }

    public Builder usePageFragments(boolean usePageFragments)
    {
      mUsePageFragments = usePageFragments;
      return this;
    }
    
    public Builder dataControlScopeType(DataControlScopeType dataControlScopeType)
    {
      mDataControlScopeType = dataControlScopeType;
      return this;
    } 

    public Builder transactionType(TransactionType transactionType)
    {
      mTransactionType = transactionType;
      return this;
    }

    public Builder doSavePoint(boolean doSavePoint)
    {
      mDoSavePoint = doSavePoint;
      return this;
    }

    public Builder visibility(Visibility visibility)
    {
      mVisibility = visibility;
      return this;
    }
    
    public Builder pageFlowScopeBehaviorType(PageFlowScopeBehaviorType pageFlowScopeBehaviorType)
    {
      mPageFlowScopeBehaviorType = pageFlowScopeBehaviorType;
      return this;
    }
    
    /**
     * Builds the object and fills it through init, so subclasses can reuse init on their own
     * instances.
     */
    @Override
    public TaskFlowDefinitionXmlImpl build()
    {
      TaskFlowDefinitionXmlImpl built = new TaskFlowDefinitionXmlImpl();
      init(built);
      return built;
    }
    
    protected void init(TaskFlowDefinitionXmlImpl built)
    {
      super.init(built);
      built.mTemplateId = mTemplateId;
      built.mDefaultActivityId = mDefaultActivityId;
      // Wrapped read-only views. A null map from the builder setters throws NullPointerException
      // here, so the builder defaults are empty maps, not null.
      built.mInputs = Collections.unmodifiableMap(mInputs);
      built.mOutputs = Collections.unmodifiableMap(mOutputs);
      built.mReentry = mReentry;
      built.mSavePointFinalizer = mSavePointFinalizer;
      built.mInitializer = mInitializer;
      built.mFinalizer = mFinalizer;
      built.mIsTrain = mIsTrain;
      built.mIsCritical = mIsCritical;
      built.mIsTemplate = mIsTemplate;
      built.mUsePageFragments = mUsePageFragments;
      built.mDataControlScopeType = mDataControlScopeType;
      built.mTransactionType = mTransactionType;
      built.mDoSavePoint = mDoSavePoint;
      built.mVisibility = mVisibility;
      built.mPageFlowScopeBehaviorType = mPageFlowScopeBehaviorType;
    }    
  }

  /**
   * Default constructor.  Protected on purpose -- callers must
   * use Builder to create instances of this class.
   */
  protected TaskFlowDefinitionXmlImpl()
  {
  }
  
  /**
   * Copy constructor
   */
  protected TaskFlowDefinitionXmlImpl(TaskFlowDefinitionXmlImpl taskFlow)
  {
    // Shares the field references, including the already read-only parameter maps. No map is
    // copied.
    super(taskFlow);
    mTemplateId = taskFlow.mTemplateId; 
    mDefaultActivityId = taskFlow.mDefaultActivityId;
    mInputs = taskFlow.mInputs;
    mOutputs = taskFlow.mOutputs;
    mReentry = taskFlow.mReentry;
    mFinalizer = taskFlow.mFinalizer;
    mSavePointFinalizer = taskFlow.mSavePointFinalizer;
    mInitializer = taskFlow.mInitializer;
    mIsTrain = taskFlow.mIsTrain;
    mIsCritical = taskFlow.mIsCritical;
    mIsTemplate = taskFlow.mIsTemplate;
    mUsePageFragments = taskFlow.mUsePageFragments;
    mDataControlScopeType = taskFlow.mDataControlScopeType;
    mTransactionType = taskFlow.mTransactionType;
    mDoSavePoint = taskFlow.mDoSavePoint;
    mVisibility = taskFlow.mVisibility;
    mPageFlowScopeBehaviorType = taskFlow.mPageFlowScopeBehaviorType;
  }
    
  /**
   * Returns the template to be extended by the task flow defintion
   */  
  @Override
  public TaskFlowId getTemplateId()
  {
    return mTemplateId;
  }

  /**
   * Returns the default activity of the task flow.
   */  
  @Override
  public ActivityId getDefaultActivityId()
  {
    return mDefaultActivityId;
  }

  /**
   * Returns all task flow outcomes used to return control to the caller of the task flow.
   */
  public Map<String, Outcome> getTaskFlowOutcomes()
  {
    // Built per call from the current activities. Only task-flow-return activities with a metadata
    // object contribute.
    Map<String, Outcome> outcomes = new HashMap<String, Outcome>();
    for (Activity activity : getActivities().values())
    {
      // The metadata object is cast to TaskFlowReturn on the strength of this type string alone.
      if (activity.getType().equals("task-flow-return"))
      {
        Object metaObject = activity.getMetadataObject();
        if (metaObject != null)
        {
          Outcome outcome = ((TaskFlowReturn)metaObject).getOutcome();
          // Outcomes are keyed by name, so two return activities with the same outcome name leave
          // only the last one visited.
          outcomes.put(outcome.getName(), outcome);
        }
      }
    }
    return outcomes;
  }
  
  /**
   * Returns a map of TaskFlowInputParameter objects keyed by name
   * @see oracle.adf.controller.metadata.model.TaskFlowInputParameter
   */  
  @Override
  public Map<String, TaskFlowInputParameter> getInputParameters()
  {
    return mInputs;
  }

  /**
   * Returns a map of NamedParameter objects keyed by name
   * @see oracle.adf.controller.metadata.model.NamedParameter
   */  
  @Override
  public Map<String, NamedParameter> getReturnValues()
  {
    return mOutputs;
  }

  /**
   * @see oracle.adf.controller.metadata.model.TaskFlowDefinition#getTaskFlowReentry
   */  
  @Override
  public TaskFlowReentry getTaskFlowReentry()
  {
    return mReentry;
  }
  
  /**
   * Returns the finalizer for the task flow definition.
   */  
  @Override
  public String getFinalizer()
  {
    return mFinalizer;
  }
  
  /**
  * @see oracle.adf.controller.metadata.model.TaskFlowDefinition#getSavePointRestoreFinalizer
   */  
  @Override
  public String getSavePointRestoreFinalizer()
  {
    return mSavePointFinalizer;
  }

  /**
   * Returns the initializer for the task flow definition.
   */  
  @Override
  public String getInitializer()
  {
    return mInitializer;
  }
  
  /**
   * @see oracle.adf.controller.metadata.model.TaskFlowDefinition#isTrain
   */  
  @Override
  public boolean isTrain()
  {
    return mIsTrain;
  }
  
  /**
   * @see oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile#isCritical
   */  
  @Override
  public boolean isCritical()
  {
    return mIsCritical;
  }
  
  /**
   * @see oracle.adf.controller.metadata.model.TaskFlowDefinition#isTemplate
   */  
  @Override
  public boolean isTemplate()
  {
    return mIsTemplate;
  }

  /**
  * @see oracle.adf.controller.metadata.model.TaskFlowDefinition#usePageFragments
  */ 
  @Override
  public boolean usePageFragments()
  {
    return mUsePageFragments;
  }

  /**
   * Returns the data control scope type of the task flow definition.
   */  
  @Override
  public DataControlScopeType getDataControlScopeType()
  {
    return mDataControlScopeType;
  }

  /**
   * Returns the transaction type of the task flow definition.
   */  
  @Override
  public TransactionType getTransactionType()
  {
    return mTransactionType;
  }

  /**
  * Returns false if the task flow definition specifies no-save-point.
  */  
  @Override
  public boolean shouldPerformSavePoint()
  {
    return mDoSavePoint;
  }

  /*
  * @see oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile#getVisibility
   */  
  @Override
  public Visibility getVisibility()
  {
    return mVisibility;
  }
  
  /*
  * @see oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile#getPageFlowScopeBehaviorType
  */ 
  public PageFlowScopeBehaviorType getPageFlowScopeBehaviorType()
  {
    return mPageFlowScopeBehaviorType;
  }
  
  /**
   * Parses the TaskFlowId from the task flow definition node.
   * 
   * @param documentName the name of the document being parsed
   * @param location the location (path, filename, etc.) of the document being parsed
   * @param node the Node of the task flow definition
   */
  public static TaskFlowId parseTaskFlowId(String documentName, String location, Node node)
  {
    TaskFlowId taskFlowId = null;
    String idString = XmlUtil.getAttributeText(node, "id");
    ParsingContext pc = new ParsingContext(documentName, null, location, false);

    // A missing id attribute is logged and then raised as a parsing exception. There is no
    // fallback id.
    if (idString == null)
    {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, 
                                                          "task-flow-definition", 
                                                          "id"));
      throw XmlUtil.createAndLogParsingException(pc, 
        ExceptionKey.CREATE_TASKFLOW_ID_FAILED, null, "", documentName);
    }

    try
    {
      // The id is trimmed before validation. TaskFlowId rejections come back as parsing exceptions
      // with the trimmed id.
      taskFlowId = new TaskFlowId(documentName, idString.trim());
    }
    catch (IllegalArgumentException ex)
    {
      throw XmlUtil.createAndLogParsingException(
        pc, ExceptionKey.CREATE_TASKFLOW_ID_FAILED, ex, idString.trim(), documentName);
    }

    return taskFlowId;
  }
  
  /**
   * Parses the template id from the task flow template
   * 
   * @param pc the parsing context
   * @param node the node being parsed
   */
  public static TaskFlowId parseTemplateId(ParsingContext pc, Node node)
  {
    // Null when the node has no template-reference child, meaning it extends no template.
    Node templateRefNode = XmlUtil.getChildByName(node, "template-reference");
    if (templateRefNode != null)
    {
      return  TaskFlowCallXmlImpl.parseReferenceNode(pc, templateRefNode);
    }
    return null;
  }
  
  /**
   * Parses a task flow definition node, deciding from the node name whether it is a template.
   * @param pc the parsing context
   * @param document the document being parsed
   * @param taskFlowDefNode the XML Node to parse for the task flow defintion metadata
   * @param template the template extended by the task flow definition, or null
   * @param skipIntegrityValidation indicates if activity integrity validation should be skipped
   * @return the parsed task flow definition
   * @see oracle.adf.controller.metadata.model.TaskFlowDefinition
   * @see oracle.adf.controller.metadata.model.ControlFlowRule
   * @see oracle.adf.controller.metadata.model.Activity
   * @see oracle.adf.controller.metadata.model.beans.ManagedBean
   */  
  public static TaskFlowDefinitionXmlImpl parse(ParsingContext pc, Document document, 
                                             Node taskFlowDefNode, TaskFlowDefinition template,
                                             boolean skipIntegrityValidation)
  { 
    // The choice between template and definition rests only on the element name
    // task-flow-template.
    boolean isTemplate = isTaskFlowTemplate(taskFlowDefNode);
    return parse(pc, document, taskFlowDefNode, template, isTemplate, skipIntegrityValidation);
  }
  
  /**
   * Parses a task flow definition node, merging in the values of the template, if any.
   * @param pc the parsing context
   * @param document the document being parsed
   * @param taskFlowDefNode the XML Node to parse for the task flow defintion metadata
   * @param template the template extended by the task flow definition, or null
   * @param isTemplate indicates if the node is a task flow template
   * @param skipIntegrityValidation indicates if activity integrity validation should be skipped
   * @return the parsed task flow definition, or null if the parsing context has no task flow id
   * @see oracle.adf.controller.metadata.model.TaskFlowDefinition
   * @see oracle.adf.controller.metadata.model.ControlFlowRule
   * @see oracle.adf.controller.metadata.model.Activity
   * @see oracle.adf.controller.metadata.model.beans.ManagedBean
   */
  public static TaskFlowDefinitionXmlImpl parse(ParsingContext pc, Document document, 
                                             Node taskFlowDefNode, TaskFlowDefinition template,
                                             boolean isTemplate, 
                                             boolean skipIntegrityValidation)
  { 
    // The ID must exist for us to proceed.
    TaskFlowId taskFlowId = pc.getTaskFlowId();
    // Without a task flow id in the context nothing is parsed, and callers receive null rather
    // than an exception.
    if (taskFlowId == null)
    {
      return null;
    } 
    
    ActivityId defaultActivityId = null;
    TaskFlowId templateId = null;
    TaskFlowReentry reentry = null;
    String finalizer = null; 
    String savePointFinalizer = null;
    String initializer = null;
    ActivityId exceptionHandler = null;
    boolean isTrain = false;
    Security  security = null;
    boolean isCritical = false;
    boolean usePageFragments = false;
    // SHARED is the default scope when neither the template nor the node sets one.
    DataControlScopeType dataControlScopeType = DataControlScopeType.SHARED;
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, taskFlowDefNode);
    TransactionType transactionType = null;
    boolean doSavePoint = true;
    Visibility visibility = null;
    PageFlowScopeBehaviorType pageFlowScopeBehaviorType = null;
       
    // Template values are loaded first, and the child scan below overrides them. Activity ids
    // taken from the template are rebuilt under this task flow's id. Page-flow-scope behavior is
    // not taken from the template, so it stays null unless this node sets it.
    if (template != null)
    {
      templateId = template.getTaskFlowId();
      defaultActivityId = translateActivityId(taskFlowId, template.getDefaultActivityId());
      reentry = template.getTaskFlowReentry();
      finalizer = template.getFinalizer();
      savePointFinalizer =  template.getSavePointRestoreFinalizer();
      initializer = template.getInitializer();
      exceptionHandler =  translateActivityId(taskFlowId, template.getExceptionHandlerId());
      isTrain = template.isTrain();
      security = template.getSecurity();
      isCritical =  template.isCritical();
      usePageFragments = template.usePageFragments();
      dataControlScopeType = template.getDataControlScopeType();
      transactionType = template.getTransactionType();
      doSavePoint = template.shouldPerformSavePoint();
      visibility = template.getVisibility();
    } 
    NodeList kids = taskFlowDefNode.getChildNodes(); 
    int count = kids.getLength(); 
    List<Node> beanNodes = new ArrayList<Node>();
    List<Node> ruleNodes = new ArrayList<Node>();
    List<Node> activityNodes = new ArrayList<Node>();
    List<Node> inputNodes = new ArrayList<Node>();
    List<Node> outputNodes = new ArrayList<Node>();
    
    // Each child element is read once in document order. A repeated singular element, such as
    // finalizer or transaction, is re-read with the previous value as its fallback, so the last
    // valid one wins. Any element not named here, and not template-reference, display-name,
    // description or icon, is queued as an activity.
    for (int i = 0; i < count; i++)
    { 
      Node node = kids.item(i);
      
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        String name = node.getNodeName();
      
        if (name.equals("default-activity"))
        { 
          // Returns the template's default activity if this element has empty text. A non-empty
          // value is rebuilt under this task flow's id.
          defaultActivityId = parseDefaultActivityId(pc, defaultActivityId, node,  isTemplate);
        }
        else if (name.equals("transaction"))
        {
          transactionType = parseTransactionType(pc, node, transactionType);
        }
        else if (name.equals("task-flow-reentry"))
        {
          reentry = 
            TaskFlowReentryXmlImpl.parse(pc, node);
        }
        else if (name.equals("input-parameter-definition"))
        {
          inputNodes.add(node);
        }
        else if (name.equals("return-value-definition"))
        {
          outputNodes.add(node);
        }
        else if (name.equals("managed-bean"))
        {
          beanNodes.add(node);
        }
        else if (name.equals("finalizer"))
        {
          finalizer = parseNode(node, finalizer);
        }
        else if (name.equals("save-point-restore-finalizer"))
        {
          savePointFinalizer =  parseNode(node, savePointFinalizer);
        }
        else if (name.equals("initializer"))
        {
          initializer = parseNode(node, initializer);  
        }
        else if (name.equals("control-flow-rule"))
        {
          // Parse all control-flow-rule's after all child nodes have been scanned.
          ruleNodes.add(node);
        }
        else if (name.equals("exception-handler")) 
        {
          // An exception-handler element with empty text yields null and clears any handler
          // inherited from the template. Finalizers instead keep the template value.
          exceptionHandler = parseExceptionHandler(pc, node); 
        }
        else if (name.equals("train")) 
        {
          // Presence flags can only switch on. A template that sets train, critical or
          // use-page-fragments cannot be switched off by the extending definition.
          isTrain = true;
        }
        else if (name.equals("security")) 
        { 
          // When both this node and the template carry security, the local security is merged into
          // the template's instead of replacing it.
          security = parseSecurity(pc, node, security);
        }
        else if (name.equals("critical")) 
        { 
          isCritical = true;
        }
        else if (name.equals("use-page-fragments")) 
        { 
          usePageFragments = true;
        }
        else if (name.equals("data-control-scope")) 
        { 
          // Overrides the template outright. With no isolated child, the result is SHARED even if
          // the template was ISOLATED.
          dataControlScopeType = parseDataControlScope(node);           
        }
        else if (name.equals("no-save-point")) 
        { 
          // The opposite direction: no-save-point can only turn save points off, never back on
          // over a template.
          doSavePoint = false;           
        }
        else if (name.equals("visibility")) 
        { 
          visibility = parseVisibility(pc, node, visibility);           
        }
        else if (name.equals("page-flow-scope-behavior")) 
        { 
          pageFlowScopeBehaviorType = 
            parsePageFlowScopeBehavior(pc, node);
        }
        else if (!name.equals("template-reference") && 
                 !name.equals("display-name") && 
                 !name.equals("description") && 
                 !name.equals("icon"))
        {
          // Parse activities later, after default-activity is determined
          activityNodes.add(node);
        }
      }
    } 
    
    // Runs only after the whole child scan, so a default-activity element anywhere among the
    // children counts. Templates, and runs with integrity validation skipped, may leave it null.
    checkDefaultActivity(pc, taskFlowId, defaultActivityId, isTemplate, skipIntegrityValidation);
    
    // A default reentry is applied only to non-templates where neither the template nor this node
    // supplied one. Templates keep null.
    if (reentry == null && !isTemplate)
    {
      reentry = TaskFlowReentryXmlImpl.getDefaultReentry(pc, document);
    }
    
    // Rules are parsed only after every child has been scanned, combined with the template's rules
    // re-keyed to this task flow's id.
    Map<ActivityId, ControlFlowRule> rules = 
      ControlFlowRuleXmlImpl.parseAndCombineControlFlowRules(
        pc, ruleNodes, template == null ? Collections.<ActivityId,ControlFlowRule>emptyMap() : 
                                                                translateActivityIdsInRules(pc, template.getControlFlowRules()));

    // Activities are parsed after the scan so the complete node list and the default activity are
    // known. A fresh empty LinkedHashMap is passed when there is no template.
    Map<ActivityId, Activity> activities = 
      parseTaskFlowActivities(pc, activityNodes, 
                              template == null ? new LinkedHashMap<ActivityId, Activity>(0) :
                                                 translateActivityIds(pc, template.getActivities()), 
                              isTemplate);
    checkActivities(pc, taskFlowId, activities, isTemplate, skipIntegrityValidation);
    
    Map<String, ManagedBean> managedBeans = 
      parseBeans(pc, beanNodes, template == null ? Collections.<String,ManagedBean>emptyMap() : 
                                                                         template.getManagedBeans());

    Map<String, TaskFlowInputParameter> inputs = 
      parseTaskFlowInputParams(pc, inputNodes, template == null ? Collections.<String, TaskFlowInputParameter>emptyMap() : 
                                                                                  template.getInputParameters());
    Map<String, NamedParameter> outputs = 
      parseTaskFlowReturnValues(pc, outputNodes, template == null ? Collections.<String, NamedParameter>emptyMap() : 
                                                                                template.getReturnValues());
    
    //
    // Go build the task flow definition
    //

    Builder builder = new Builder()
      .templateId(templateId)    
      .defaultActivityId(defaultActivityId)
      .inputParameters(inputs)
      .returnValues(outputs)
      .dataControlScopeType(dataControlScopeType)
      .taskFlowReentry(reentry)
      .finalizer(finalizer)
      .savePointFinalizer(savePointFinalizer)
      .initializer(initializer)
      .isTrain(isTrain)
      .isCritical(isCritical)
      .isTemplate(isTemplate)
      .usePageFragments(usePageFragments)
      .transactionType(transactionType)
      .doSavePoint(doSavePoint)
      .visibility(visibility)
      .pageFlowScopeBehaviorType(pageFlowScopeBehaviorType);
    builder.controlFlowRules(rules)      
      .activities(activities)
      .beans(managedBeans)
      .exceptionHandler(exceptionHandler) 
      .security(security)
      .uiInfo(uiInfo)
      .performIntegrityValidation(!skipIntegrityValidation)
      .parsingContext(pc);
    // node and document are needed if we allow modifications      
    if (pc.isMutable())
    {
      // The DOM node and document are kept only when the context allows modification. The mutator
      // methods depend on them.
      builder.node(taskFlowDefNode).document(document);
    }
    TaskFlowDefinitionXmlImpl taskFlow = builder.build();
    // Runs after build so each rule is linked to the finished task flow object.
    taskFlow.setUpPageFlow(rules.values(), taskFlow);
    return taskFlow;
  }

  /**
   * Throws a parsing exception if the default activity has not been set, and this not a template.
   * @param pc
   * @param taskFlowId
   * @param defaultActivityId
   * @param isTemplate
   * @param skipIntegrityValidation
   */
  private static void checkDefaultActivity(ParsingContext pc, TaskFlowId taskFlowId,
                                    ActivityId defaultActivityId, boolean isTemplate,
                                    boolean skipIntegrityValidation)
  {
    // Only non-templates need a default activity, and the check is skipped when integrity
    // validation is off.
    if (defaultActivityId == null && !isTemplate)
    {
      if (!skipIntegrityValidation)
      {
        throw XmlUtil.createAndLogParsingException(pc, 
          ExceptionKey.CANNOT_FIND_DEFAULT_ACTIVITY, null, taskFlowId);
      }
    }

  }
  
  /**
   * If the activities map is empty and this isn't a template,
   * throws a parsing exception.
   * @param pc 
   * @param taskFlowId
   * @param activities
   * @param isTemplate
   * @param skipIntegrityValidation
   */
  private static void checkActivities(ParsingContext pc, TaskFlowId taskFlowId,
                                      Map<ActivityId, Activity> activities, boolean isTemplate,
                                      boolean skipIntegrityValidation)
  {
    // An empty activity map fails only for non-templates with integrity validation on.
    if (activities.isEmpty() && !isTemplate)
    {
      if (!skipIntegrityValidation)
      {
        throw XmlUtil.createAndLogParsingException(pc, 
          ExceptionKey.NO_ACTIVITIES_SPECIFIED, null, taskFlowId);
      }
    }
  }

  /**
   * Creates a new ActivityId with the same localActivityId as 
   * templateActivityId but with a taskFlowId from taskFlowId.
   * @param taskFlowId
   * @param templateActivityId
   * @return the newly created ActivityId
   */
  private static ActivityId translateActivityId(TaskFlowId taskFlowId, 
                                                ActivityId templateActivityId)
  {
    if (templateActivityId == null)
    {
      return null;
    }
    // Keeps the local activity id and swaps in the given task flow id, so template activities and
    // cases point into the extending flow.
    return new ActivityId(taskFlowId, templateActivityId.getLocalActivityId());
  }
  
  /**
   * Returns a new ControlFlowCase with a target ActivityId based
   * on the taskFlowId of the pc ParsingContext. If aCase is null
   * returns null.
   * @param pc
   * @param aCase
   * @return the newly created ControlFlowCase
   */
  private static ControlFlowCase 
    translateActivityId(ParsingContext pc,
                        ControlFlowCase aCase)
  {
    if (aCase == null)
    {
      return null;
    }
    
    // A null target id stays null. The guard condition, action, outcome and UI info are copied
    // unchanged.
    ActivityId targetId = 
      translateActivityId(pc.getTaskFlowId(), aCase.getTargetActivityId());
    ControlFlowCaseXmlImpl.Builder builder = 
      new ControlFlowCaseXmlImpl.Builder()
      .fromAction(aCase.getFromAction())
      .outcome(aCase.getFromOutcome())
      .targetActivityId(targetId)
      .guardCondition(aCase.getGuardCondition());
    builder.uiInfo(aCase.getUIInfo())
           .parsingContext(pc);
    return builder.build();
  }
  
  /**
   * Returns a new map with the same Activity values but with ActivityId based
   * on the taskFlowId in pc.
   * @param pc
   * @param activities
   * @return the new translated activities map
   */
  private static Map<ActivityId, Activity> 
    translateActivityIds(ParsingContext pc,
                         Map<ActivityId, Activity> activities)
  {
    // The template's own map is returned as is. Callers only read it, through putAll.
    if (activities.isEmpty())
    {
      return activities;
    }
    
    // Presized so a LinkedHashMap holds every entry without rehashing at the default 0.75 load
    // factor. For example, 6 entries give (int)(6 / 0.75) + 1 = 9.
    LinkedHashMap<ActivityId, Activity> translated = 
      new LinkedHashMap<ActivityId, Activity>((int)(activities.size() / 0.75f) + 1);
    
    for (Map.Entry<ActivityId, Activity> e : activities.entrySet())
    {  
      ActivityId newId = 
        translateActivityId(pc.getTaskFlowId(), e.getKey());
      // Assumes every template activity is an ActivityXmlImpl; any other Activity type throws
      // ClassCastException here. Only the id is rebuilt, and the metadata object and UI info are
      // shared with the template activity.
      ActivityXmlImpl activity = (ActivityXmlImpl)e.getValue();
      ActivityXmlImpl.Builder builder = new ActivityXmlImpl.Builder()
          .activityId(newId)
          .activityType(activity.getType())
          .metadataObject(activity.getMetadataObject());
      builder.uiInfo(activity.getUIInfo()).parsingContext(activity.getParsingContext());
      // The DOM node is kept only for mutable contexts, matching how parse stores node and
      // document.
      if (pc.isMutable())
      {
        builder.node(activity.getNode());
      }
      Activity newActivity = builder.build();
      translated.put(newId, newActivity);
    }
    
    return translated;
  }
  
  /**
   * Returns a new ControlFlowRule map that has ControlFlowCase's with
   * target ActivityId's based on the taskFlowId in pc.
   * @param pc
   * @param rules
   * @return the translated map
   */
  private static Map<ActivityId, ControlFlowRule> 
    translateActivityIdsInRules(ParsingContext pc,
                                Map<ActivityId, ControlFlowRule> rules)
  {
    // An empty rule map yields a shared immutable empty map.
    if (rules.isEmpty())
    {
      return Collections.emptyMap();
    }
    
    Map<ActivityId, ControlFlowRule> translated = 
      new HashMap<ActivityId, ControlFlowRule>((int)(rules.size() / 0.75f) + 1);
    
    for (Map.Entry<ActivityId, ControlFlowRule> e : rules.entrySet())
    {
      ActivityId newFromActivityId = 
          translateActivityId(pc.getTaskFlowId(), e.getKey());    
      ControlFlowRule rule = e.getValue();
      Map<String, ControlFlowCase> actionAndOutcomeCases = 
        translateActivityIdsInCases(pc, rule.getActionAndOutcomeCases(), false);
      Map<String, ControlFlowCase> actionOnlyCases = 
        translateActivityIdsInCases(pc, rule.getActionOnlyCases(), false);
      // This cast holds because translateActivityIdsInCases with preserveOrder true always returns
      // a LinkedHashMap, including when the input is empty. Outcome-only cases keep their
      // iteration order.
      LinkedHashMap<String, ControlFlowCase> outcomeOnlyCases = (LinkedHashMap<String, ControlFlowCase>)
        translateActivityIdsInCases(pc, rule.getOutcomeOnlyCases(), true);      
      ControlFlowCase defaultCase = 
        translateActivityId(pc, rule.getDefaultCase());
      ControlFlowRuleXmlImpl.Builder builder = new ControlFlowRuleXmlImpl.Builder()
        .fromActivityId(newFromActivityId)
        .casesActionAndOutcome(actionAndOutcomeCases)
        .casesActionOnly(actionOnlyCases)
        .casesOutcomeOnly(outcomeOnlyCases)
        .defaultCase(defaultCase);
      builder.uiInfo(rule.getUIInfo()).parsingContext(pc);
      // Keeps the source rule's validation setting instead of deriving it from the current parse.
      builder.performIntegrityValidation(((ControlFlowRuleXmlImpl)rule).performIntegrityValidation());
      ControlFlowRuleXmlImpl newRule =
        builder.build();
      // carry over the mutable page flow of the original rule
      newRule.setMutablePageFlow(((ContainedInPageFlow)rule).getMutablePageFlow());
      translated.put(newFromActivityId, newRule);
    }
    return translated;
  }
  
  /**
   * Returns a new map that has ControlFlowCases with 
   * target ActivityId's based on the taskFlowId of pc.
   * The keys of cases remain the same, the cases are
   * copied with translated ActivityId's. If preserveOrder is true, the keys of 
   * translatedCases are iterated over in the order in which the original
   * cases map iterates over its keys. 
   * @param pc
   * @param cases
   * @param preserveOrder
   * @return the translated cases map
   */
  private static Map<String, ControlFlowCase> 
    translateActivityIdsInCases(ParsingContext pc,
                                Map<String, ControlFlowCase> cases,
                                boolean preserveOrder)
  {
    if (cases.isEmpty())
    {
      if (preserveOrder)
      {
        return new LinkedHashMap<String, ControlFlowCase>(0);
      }
      else
      {
        // The caller's own map is returned, not a copy, so the result shares identity with the
        // template rule's map.
        return cases;
      }
    }
    
    Map<String, ControlFlowCase> translated;
    if (preserveOrder)
    {
      translated = 
        new LinkedHashMap<String, ControlFlowCase>((int)(cases.size() / 0.75f) + 1);
    }
    else
    {
      translated = 
        new HashMap<String, ControlFlowCase>((int)(cases.size() / 0.75f) + 1);
    }
    
    for (Map.Entry<String, ControlFlowCase> e : cases.entrySet())
    {
      translated.put(e.getKey(), translateActivityId(pc, e.getValue()));
    }
    
    return translated;
  }
  
  /**
   * Returns true if the node is a task-flow-template, or false otherwise
   * @param node
   */
  private static boolean isTaskFlowTemplate(Node node)
  {
    return node.getNodeName().equals("task-flow-template");
  }
  
  /**
   * Parsers the data-control-scope node
   * @param dataControlScopeNode
   * @return the scope type
   */
  private static DataControlScopeType parseDataControlScope(Node dataControlScopeNode)
  {
    // Only the presence of an isolated child matters. Any other content results in SHARED.
    Node isolated = XmlUtil.getChildByName(dataControlScopeNode, DataControlScopeType.ISOLATED.getName());
    if (isolated != null)
    {
      return DataControlScopeType.ISOLATED;
    }
    return DataControlScopeType.SHARED;
  }

  /**
   * Returns the default ActivityId for the parsed document. If no default-activity node
   * exists, returns defaultActivityId.
   * @param pc
   * @param defaultActivityId
   * @param defaultActivityNode
   * @param isTemplate
   * @return the defaultActivityId
   */
  private static ActivityId parseDefaultActivityId(ParsingContext pc,
                                                   ActivityId defaultActivityId,
                                                   Node defaultActivityNode,
                                                   boolean isTemplate)
  {
    ActivityId activityId = defaultActivityId; 
    String idString = null;
    if (defaultActivityNode == null)
    {
      if (defaultActivityId != null)
      {
        idString = defaultActivityId.getLocalActivityId();
      }
    }
    else
    {
      idString = XmlUtil.getNullifiedAndTrimmedNodeText(defaultActivityNode);
    }

    // A non-null id is trimmed again before being rebuilt under the context's task flow id. An
    // invalid id is raised as a parsing exception.
    if (idString != null)
    {
      try
      {
        activityId = new ActivityId(pc.getTaskFlowId(), idString.trim());
      }
      catch (IllegalArgumentException ex)
      {
        throw XmlUtil.createAndLogParsingException(pc, 
          ExceptionKey.INVALID_DEFAULT_ACTIVITY_ID, ex, idString);
      }
    }
    if ((activityId == null) && !isTemplate)
    {
      return null;
    }
    return activityId;
  }

  /**
   * Parses activity nodes, puts them into a map with activity id as key, and returns the map
   * @param pc
   * @param activityNodes
   * @param existingActivities
   * @param isTemplate
   * @return the map of activities
   */
  private static LinkedHashMap<ActivityId, Activity> 
    parseTaskFlowActivities(ParsingContext pc,
                            List<Node> activityNodes,  
                            Map<ActivityId, Activity> existingActivities, 
                            boolean isTemplate)
  {
    // With no nodes and no inherited activities, a non-template logs a warning and gets an empty
    // map. The caller's check then decides whether that fails.
    int size = activityNodes.size() + existingActivities.size();
    if (size == 0 && !isTemplate)
    {
      LOG.warning("NO_ACTIVITIES", 
                  XmlUtil.addLocation(LOG, pc, pc.getTaskFlowId() != null ? pc.getTaskFlowId().getLocalTaskFlowId() : ""));
      return new LinkedHashMap<ActivityId, Activity>(0);
    }
    LinkedHashMap<ActivityId, Activity> activities = 
      size == 0 ? new LinkedHashMap<ActivityId, Activity>(0) :
                  new LinkedHashMap<ActivityId, Activity>((int)(size / 0.75f) + 1); 
    // Template activities go in first and keep their order. A local activity with the same id
    // replaces the template one in place, because LinkedHashMap keeps the original insertion
    // position on overwrite.
    activities.putAll(existingActivities);
    for (Node activityNode: activityNodes)
    {
      Activity activity = ActivityXmlImpl.parse(pc, activityNode);
      if (activity != null)
      {
        activities.put(activity.getId(), activity);
      }
    }
    // Every activity node may have parsed to null, so the emptiness check is repeated after
    // parsing and logged the same way.
    if (activities.size() == 0 && !isTemplate)
    { 
      LOG.warning("NO_ACTIVITIES", 
                  XmlUtil.addLocation(LOG, pc, pc.getTaskFlowId() != null ? pc.getTaskFlowId().getLocalTaskFlowId() : ""));
      return new LinkedHashMap<ActivityId, Activity>(0);
    }
    return activities;
  }
  
  /**
   * Parses TaskFlowInputParameter nodes, puts them into a map with the input parameter name as key, 
   * and returns the map
   * @param pc
   * @param inputNodes
   * @param existingInputs
   * @return the map of TaskFlowInputParameters
   */
  private static Map<String, TaskFlowInputParameter> parseTaskFlowInputParams(ParsingContext pc, 
                                                                              List<Node> inputNodes, 
                                                                              Map<String, TaskFlowInputParameter> existingInputs)
  {
    int size = inputNodes.size() + existingInputs.size();
    if (size == 0)
    {
      return Collections.emptyMap();
    }
    Map<String, TaskFlowInputParameter> inputs = 
      new HashMap<String, TaskFlowInputParameter>((int)(size / 0.75f) + 1);
    // Template entries first, local ones after. A local parameter with the same name replaces the
    // inherited one. HashMap keeps no declaration order.
    inputs.putAll(existingInputs);
    for (Node inputNode: inputNodes)
    {
      TaskFlowInputParameter param = TaskFlowInputParameterXmlImpl.parse(pc, inputNode);
      if (param != null)
      {
        // Parameters that parse to null are dropped silently.
        inputs.put(param.getName(), param);
      }
    }
    return inputs;
  }

  /**
   * Parses return value parameter nodes, puts them into a map with the name as key, and returns the map
   * @param pc
   * @param outputNodes
   * @param existingOutputs
   * @return the map of return value parameters
   */
  private static Map<String, NamedParameter> parseTaskFlowReturnValues(ParsingContext pc, 
                                                                       List<Node> outputNodes, 
                                                                       Map<String, NamedParameter> existingOutputs)
  {
    int size = outputNodes.size() + existingOutputs.size();
    if (size == 0)
    {
      return Collections.emptyMap();
    }
    Map<String, NamedParameter> outputs = 
      new HashMap<String, NamedParameter>((int)(size / 0.75f) + 1);
    // Same override rule as input parameters: a local return value with the same name replaces the
    // template's.
    outputs.putAll(existingOutputs);
    for (Node outputNode: outputNodes)
    {
      NamedParameter param = NamedParameterXmlImpl.parse(pc, outputNode);
      if (param != null)
      {
        outputs.put(param.getName(), param);
      }
    }
    return outputs;
  }
  
  /**
   * Parses the value of node and returns it. If the value is null, templateBinding is returned.
   * @param node
   * @param templateBinding
   * @return the value of node or templateBinding if the value is null
   */
  private static String parseNode(Node node, String templateBinding)
  {
    // Empty or blank text falls back to the template value, so a blank finalizer element does not
    // clear an inherited one.
    String value = XmlUtil.getNullifiedAndTrimmedNodeText(node); 
    if (value != null)
    {
      return value;
    }
    else
    {
      return templateBinding;
    }
  }

  /**
   * Parses the security node and, if templateSecurity is given, merges the
   * parsed security into it.
   * @param pc
   * @param securityNode
   * @param templateSecurity
   * @return the parsed security, merged with templateSecurity if it is not null
   */
  private static Security parseSecurity(ParsingContext pc, Node securityNode, Security templateSecurity)
  {
    Security localSecurity = SecurityXmlImpl.parse(pc, securityNode);
    if (templateSecurity != null)
    {
      return templateSecurity.merge(localSecurity);
    }
    else
    {
      return localSecurity;
    }
  }

  /**
   * Parses a visibility node. If null is returned, templateVisibility is returned.
   * @param pc
   * @param node
   * @param templateVisibility
   * @return parsed visibility, or templateVisibility if the parsed visibility is null
   */
  private static Visibility parseVisibility(ParsingContext pc, Node node,
                                            Visibility templateVisibility)
  {
    Visibility visibility = VisibilityXmlImpl.parse(pc, node);
    if (visibility == null)
    {
      return templateVisibility;
    }
    return visibility;
  }
  
  /**
   * Parses the transaction node. If it doesn't contain a valid nested
   * element, existingTransaction is returned.
   * @param pc
   * @param transactionTypeNode
   * @return the parsed TransactionType
   */
  private static TransactionType parseTransactionType(ParsingContext pc, Node transactionTypeNode, 
                                               TransactionType existingTransaction)
  {
    TransactionType transactionType = null; 
    // Only the first child element names the type, and any further children are ignored. An empty
    // or unknown element logs a warning and keeps the existing value.
    List<Element> kids = XmlUtil.getChildElements(transactionTypeNode);
    if (kids == null || kids.size() == 0)
    { 
      LOG.warning("PARSE_EMPTY_ELEMENT", 
                  XmlUtil.addLocation(LOG, pc, "transaction"));
      return existingTransaction;
    }
    String nodeName = kids.get(0).getNodeName(); 
    if (nodeName == null || nodeName.length() == 0)
    {
      return existingTransaction;
    }
    if (nodeName.equals(TransactionType.NEW_TRANSACTION.getName()))
    {
      transactionType = TransactionType.NEW_TRANSACTION;
    }
    else if (nodeName.equals(TransactionType.REQUIRES_EXISTING_TRANSACTION.getName()))
    {
      transactionType = TransactionType.REQUIRES_EXISTING_TRANSACTION;
    }
    else if (nodeName.equals(TransactionType.REQUIRES_TRANSACTION.getName()))
    {
      transactionType = TransactionType.REQUIRES_TRANSACTION;
    }
    
    // An unrecognized name keeps the earlier or template transaction type rather than clearing it.
    if (transactionType == null)
    {
      LOG.warning("PARSE_INVALID_VALUE", 
                  XmlUtil.addLocation(LOG, pc, "transaction", 
                                      nodeName));
      return existingTransaction;
    }
    return transactionType;
  }


  /**
   * Parses the exception handler node. Logs a warning if the CharacterData for handlerNode is null, 
   * and returns null
   * @param pc
   * @param handlerNode
   * @return the parsed exception handler ID
   */
  public static ActivityId parseExceptionHandler(ParsingContext pc, Node handlerNode) 
  { 
    // Text is trimmed before being turned into an id within the context's task flow. Blank text
    // logs a warning and gives null.
    String handler = XmlUtil.getNullifiedAndTrimmedNodeText(handlerNode);
    if (handler == null)
    {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "exception-handler",
                                                          "exception-handler"));
      return null;
    }
    return new ActivityId(pc.getTaskFlowId(), handler);
  }
  
  /**
   * Reads the first child element as push-new or preserve. An empty or unknown element logs a
   * warning and returns null, with no fallback value.
   */
  private static PageFlowScopeBehaviorType parsePageFlowScopeBehavior(ParsingContext pc, Node pageFlowScopeBehaviorNode)
  {
    List<Element> kids = XmlUtil.getChildElements(pageFlowScopeBehaviorNode);
    if (kids == null || kids.size() == 0)
    { 
      LOG.warning("PARSE_EMPTY_ELEMENT", 
                  XmlUtil.addLocation(LOG, pc, "page-flow-scope-behavior"));
      return null;
    }
    String nodeName = kids.get(0).getNodeName();
    if (nodeName == null || nodeName.length() == 0)
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", 
                  XmlUtil.addLocation(LOG, pc, "page-flow-scope-behavior"));
      return null;
    }
    PageFlowScopeBehaviorType behaviorType = null;
    if (nodeName.equals(PageFlowScopeBehaviorType.PUSH_NEW.getName()))
    {
      behaviorType = PageFlowScopeBehaviorType.PUSH_NEW;
    }
    else if (nodeName.equals(PageFlowScopeBehaviorType.PRESERVE.getName()))
    {
      behaviorType = PageFlowScopeBehaviorType.PRESERVE;
    }
    
    if (behaviorType == null)
    {
      LOG.warning("PARSE_INVALID_VALUE", 
                  XmlUtil.addLocation(LOG, pc, "page-flow-scope-behavior", 
                                      nodeName));
    }
    return behaviorType;
  }

  /**
   * Creates an empty task flow definition node with a specified task flow id. 
   * @param pc the ParsingContext
   * @param localTaskFlowId the local id of the task flow to create
   * @return the created task flow definition node
   */
  protected static Node createTaskFlowDefinitionNode(ParsingContext pc, Document document, 
                                                  String localTaskFlowId)
  {
    // reject a missing or blank task flow id
    String trimmedId = XmlUtil.nullifyAndTrim(localTaskFlowId);
    // Blank ids are rejected before any DOM change. Each failure returns null rather than
    // throwing.
    if (trimmedId == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_TASKFLOW_ID");
      return null;
    }    
    Node taskFlowNode = XmlUtil.createNode(document, "task-flow-definition");
    if (taskFlowNode == null)
    {
      return null;
    }
    // A null result means the attribute could not be set, and the node created above is not
    // returned.
    if (!XmlUtil.setAttributeText(taskFlowNode, "id", localTaskFlowId))
    {
      return null;
    }
    return taskFlowNode;
  }

  // Success of the operation
  public boolean addActivityAfter(String activityId, String type, Activity metadata, 
                                  Activity sibling)
  {
    // Every mutator first checks modification is allowed, which excludes templates and anything
    // the parent check refuses.
    if (!checkModificationAllowed())
    {
      return false;
    }
    
    // A null sibling gives no insert position, so it fails without touching the document.
    if (sibling == null)
    {
      return false;
    }
    
    // The new activity goes directly after the sibling's DOM node.
    DomPosition after = DomPositionFactory.after(sibling.getNode());
    return addActivity(activityId, type, metadata, after);
  }

  // Success of the operation
  public boolean addActivityBefore(String activityId, String type, Activity metadata, 
                                   Activity sibling)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }
    if (sibling == null)
    {
      return false;
    }
    DomPosition before = DomPositionFactory.before(sibling.getNode());
    return addActivity(activityId, type, metadata, before);
  }

  // Success of the operation
  public boolean setDefaultActivityId(String activityId)
  {
    // Passes the current local default id so the helper can detect an unchanged value.
    return setNotNullNodeValue(
      "default-activity", 
      mDefaultActivityId != null ? mDefaultActivityId.getLocalActivityId() : null, activityId, 
      LOG, "DTRT_DEFAULT_ACTIVITY_ID_NOT_SPECIFIED");
  }


  // Success of the operation
  public boolean setUsePageFragments(boolean usePageFragments)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }
    // Compares against this document's own flag rather than a template-inherited one.
    TaskFlowDefinition taskFlow = getTaskFlowToMutate();
    return addOrRemoveOptionalEmptyNode("use-page-fragments", 
                                        taskFlow.usePageFragments(), usePageFragments, LOG, 
                                        "DTRT_USE_PAGE_FRAGMENTS_ALREADY_SET");
  }

  // Success of the operation
  public boolean setTrain(boolean train)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }
    TaskFlowDefinition taskFlow = getTaskFlowToMutate();
    return addOrRemoveOptionalEmptyNode("train", taskFlow.isTrain(), train, LOG, 
                                        "DTRT_TRAIN_ALREADY_SET");
  }

  // Success of the operation
  @Override
  public boolean validate()
  {
    // Re-parses the whole document around this node. Any ParsingException counts as invalid and is
    // not rethrown.
    ParsingContext pc = getParsingContext();
    try
    {
      // Only task-flow-definition elements directly under the document root are collected.
      List<Node> taskFlowDefNodes = XmlUtil.getChildrenByName(getDocument().getDocumentElement(), 
                                                              "task-flow-definition");
      Map<TaskFlowId, TaskFlowDefinitionXmlImpl> taskFlowDefinitions = 
        new HashMap<TaskFlowId, TaskFlowDefinitionXmlImpl>(taskFlowDefNodes.size());
      TaskFlowDefinition taskFlowDef = 
        MetadataResourceXmlImpl.parseTaskFlowDefinition(pc, getDocument(), taskFlowDefNodes, 
                                                   getNode(), taskFlowDefinitions, false);
      return taskFlowDef != null;
    }
    catch (ParsingException pex)
    {
      return false;
    }
  }


  @Override
  public String toString()
  {
    // Relies on a non-null task flow id, which parse guarantees for any definition it returns.
    return getTaskFlowId().toString();
  }
  
  /*******************************************************************************************
   *  Internal implementation follows....
   *******************************************************************************************/
  
  // Checks if the object is presently in a state where it can be modified,
  // logging an error if not.  Should be called immediately before calling
  // any method which may modify the metadata associated with this object.
  @Override
  protected boolean checkModificationAllowed()
  {
    // First run the common checks
    if (!super.checkModificationAllowed())
    {
      return false;
    }

    // Additional checks because this is a task-flow-definition 
    ParsingContext pc = getParsingContext();
    // Templates are never modified through this API, and the refusal is logged as severe.
    if (isTemplate())
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NO_TEMPLATE_CUSTOMIZATIONS");
      return false;
    }
    return true;
  }

  // Returns the page flow (task flow) being modified or null if none can be modified
  @Override
  public TaskFlowDefinition getMutablePageFlow()
  {
    // For a definition built on a template, this is a freshly parsed object, not this instance.
    return getTaskFlowToMutate();
  }

  // Returns the task flow definition to mutate: a re-parsed standalone definition when this
  // one extends a template, otherwise this object.
  private TaskFlowDefinition getTaskFlowToMutate()
  {
    // If we have a template, then return a re-parsed task flow definition (it will not have a template ID)
    if (getTemplateId() != null)
    {
      // Re-parses with a null template, so the returned definition reflects only this document's
      // own nodes. The add/remove-node setters then compare against what is really in this
      // document, not against values inherited from the template.
      return parse(getParsingContext(), getDocument(), getNode(), null, !performIntegrityValidation());
    }
    // Already a standalone definition, so return this object for mutation
    return this;
  } 

  // Success of the operation
  public boolean addTaskFlowInputParameter(TaskFlowInputParameter parameter)
  {
    // Duplicate detection uses the names already parsed into mInputs.
    return addParameter(mInputs != null ? mInputs.keySet() : null,
                        parameter != null ? parameter.getName() : null, parameter,
                        "input-parameter-definition", LOG);
  }

  // Success of the operation
  public boolean setTemplateId(TaskFlowId templateId)
  {
    // Stored as a template-reference child holding the task flow id.
    return setTaskFlowIdNode(templateId, "template-reference");
  }

  // Success of the operation
  public boolean removeTaskFlowInputParameter(TaskFlowInputParameter parameter)
  {
    return removeParameter(mInputs != null ? mInputs.keySet() : null, 
                           parameter != null ? parameter.getName() : null, parameter, LOG);
  }

  // Success of the operation
  public boolean setCritical(boolean critical)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }
    TaskFlowDefinition taskFlow = getTaskFlowToMutate();
    
    // Same pattern as train: add or remove the empty critical element against the re-parsed,
    // template-free state.
    return addOrRemoveOptionalEmptyNode("critical", 
                                        taskFlow.isCritical(), critical, LOG,
                                        "DTRT_CRITICAL_ALREADY_DEFINED");
  }

  // Success of the operation
  public boolean setDataControlScopeType(DataControlScopeType type)
  {
    // The scope is written as a single empty child element named after the type. Null passes null
    // to the helper as the requested name.
    return setChoiceOfEmptyElements(
      "data-control-scope", type != null ? type.getName() : null, 
      mDataControlScopeType != null ? mDataControlScopeType.getName() : null, false, null);
  }

  // Success of the operation
  public boolean setFinalizer(String finalizer)
  {
    return setNodeValue("finalizer", finalizer);
  }

  // Success of the operation
  public boolean setInitializer(String initializer)
  {
    return setNodeValue("initializer", initializer);
  }

  // Success of the operation
  public boolean addReturnValue(NamedParameter parameter)
  {
    return addParameter(mOutputs != null ? mOutputs.keySet() : null,
                        parameter != null ? parameter.getName() : null, parameter,
                        "return-value-definition", LOG);
  }

  // Success of the operation
  public boolean removeReturnValue(NamedParameter parameter)
  {
    return removeParameter(mOutputs != null ? mOutputs.keySet() : null, 
                           parameter != null ? parameter.getName() : null, parameter, LOG);
  }

  // Success of the operation
  public boolean setSavePointRestoreFinalizer(String finalizer)
  {
    return setNodeValue("save-point-restore-finalizer", finalizer);
  }

  // Success of the operation
  public boolean setTaskFlowReentry(TaskFlowReentry reentry)
  {
    // First run the common checks
    if (!checkModificationAllowed())
    {
      return false;
    }
    
    ParsingContext pc = getParsingContext();

    // If null passed, remove current policy
    if (reentry == null)
    {
      // A null reentry removes the element whether or not one exists.
      return XmlUtil.removeNodeIfExists(getNode(), "task-flow-reentry");
    }

    // Policies match - already specified, so fails
    if (((TaskFlowReentryXmlImpl)reentry).equivalent((TaskFlowReentryXmlImpl)mReentry, true))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED", 
                  new Object[] { "task-flow-reentry", 
                                 (reentry.isOutcomeDependent() ? 
                                  "reentry-outcome-dependent" : 
                                  "reentry-allowed") });
      return false;
    }

    // Policies don't match
    Node existingNode = 
      XmlUtil.getChildByName(getNode(), "task-flow-reentry");
    // No existing reentry 
    if (existingNode == null)
    {
      // Add a reentry node here together with its child
      return XmlUtil.insertNode(pc, getNode(), reentry.getNode());
    }
    // Replace existing reentry
    return XmlUtil.replaceNode(getNode(), existingNode, reentry.getNode());
  }

  // Success of the operation
  public boolean setTransactionType(TransactionType type)
  {
    // Written the same way as data-control-scope, as one empty child element named after the
    // transaction type.
    return setChoiceOfEmptyElements(
      "transaction", type != null ? type.getName() : null, 
      mTransactionType != null ? mTransactionType.getName() : null, false, null);
  }

  // Success of the operation
  public boolean setPerformSavePoint(boolean savePoint)
  {
    // Inverted: the no-save-point node must exist exactly when save points are off, so both
    // current and requested states are negated.
    return addOrRemoveOptionalEmptyNode(
      "no-save-point", !mDoSavePoint, !savePoint, LOG, 
      "DTRT_NO_SAVE_POINT_ALREADY_DEFINED");
  }
  
  // Success of the operation
  @Override
  public boolean setIdAttribute(String id)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    // Equality with the current id is tested on the trimmed value.
    String trimmed = XmlUtil.nullifyAndTrim(id);
    ParsingContext pc = getParsingContext();
    if (trimmed == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_TASKFLOW_ID");
      return false;
    }

    String oldId = getIdAttribute();
    if (trimmed.equals(oldId))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED", 
                  new Object[] { "id", oldId });
      return false;
    }
    
    // Reaches the parent only after the blank and unchanged checks pass.
    return super.setIdAttribute(id);
  }

  // Success of the operation.
  public boolean setVisibility(Visibility visibility)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    if (visibility == null)
    {
      // Removes any visibility node, already there or not
      return XmlUtil.removeNodeIfExists(getNode(), "visibility");
    }
    // Only the invoke-URL setting is compared to decide whether the visibility is already set.
    if (visibility.invokeUrlAllowed().equals(mVisibility != null ? mVisibility.invokeUrlAllowed() : null))
    {
      // The visibility already exists
      XmlUtil.log(LOG, Level.SEVERE, pc, 
                  "DTRT_VALUE_ALREADY_SPECIFIED", 
                  new Object[] {"visibility", visibility.invokeUrlAllowed().getName()});
      return false;
    }
    Node visibilityNode = XmlUtil.getChildByName(getNode(), "visibility");
    if (visibilityNode == null)
    {
      return XmlUtil.insertNode(pc, getNode(), visibility.getNode());
    }
    return XmlUtil.replaceNode(getNode(), visibilityNode, visibility.getNode());
  }
  
  // Success of the operation
  public boolean setPageFlowScopeBehaviorType(PageFlowScopeBehaviorType type)
  {
    // Written as one empty child element named after the behavior type, compared with the
    // currently parsed type.
    return setChoiceOfEmptyElements(
      "page-flow-scope-behavior", 
      type != null ? type.getName() : null, 
      mPageFlowScopeBehaviorType != null ? mPageFlowScopeBehaviorType.getName() : null, 
      false, null);
  }
 
}
