package oracle.adfinternal.controller.metadata.model.xml;

import static java.util.Collections.unmodifiableMap;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;
import static oracle.adfinternal.controller.util.LogUtils.createADFLogger;
import static oracle.bali.xml.dom.position.DomPositionFactory.inside;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ActivityType;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.PageFlowMobile;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Security;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.beans.xml.ManagedBeanXmlImpl;
import oracle.adfinternal.controller.util.ViewIdUtils;
import oracle.bali.xml.dom.position.DomPosition;

import org.w3c.dom.Node;

/**
 * This class wraps an XML-backed page flow definition.
 */
public class PageFlowXmlImpl extends      UIInfoXmlImpl
                             implements   PageFlow,
                                          ContainedInPageFlow, PageFlowMobile
{
  /** 
   * Constructs a PageFlowXmlImpl implicitly.  This must only be used
   * by Builder.
   */
  protected PageFlowXmlImpl()
  {
    super();
    // Do no more.
  }
  
  /**
   * Constructs a PageFlowXmlImpl by copying another PageFlowXmlImpl
   */
  protected PageFlowXmlImpl( PageFlowXmlImpl that )
  {
    super( that );
    
    // The maps are shared with the source instance, not copied.
    mControlFlowRules = that.mControlFlowRules;
    mActivities = that.mActivities;
    mViewActivities = that.mViewActivities;
    mManagedBeans = that.mManagedBeans;
    mExceptionHandler = that.mExceptionHandler;
    mSecurity = that.mSecurity;
  }

  /*
   * Interface support.
   */

  /**
   * Returns the page flow's control flow rules (ControlFlowRule objects).
   */
  public Map<ActivityId, ControlFlowRule> getControlFlowRules()
  {
    return mControlFlowRules;
  }

  @Override
  public Map<ActivityId, ControlFlowRuleMobile> getMobileControlFlowRules()
  {
    // The result is a new HashMap, so changes to it do not reach this page flow. Each value is
    // cast, and a rule that is not ControlFlowRuleMobile throws ClassCastException.
    Map<ActivityId, ControlFlowRule> rules = getControlFlowRules();
    Map<ActivityId, ControlFlowRuleMobile> mobileRules = 
      new HashMap<ActivityId, ControlFlowRuleMobile>(rules.size());
    for(Map.Entry<ActivityId, ControlFlowRule> entry : rules.entrySet())
    {
      mobileRules.put(entry.getKey(), (ControlFlowRuleMobile)entry.getValue());
    }
    return mobileRules;
  }

  /**
   * Returns the page flow's activities (Activity objects).
   */
  public Map<ActivityId, Activity> getActivities()
  {
    return mActivities;
  }

  /**
   * Returns the ID of the view activity for the given view id.
   */
  public ActivityId getViewActivity( String viewId )
  {
    // viewId must be non-null and non-empty. A missing leading slash is added, so "a.jspx" looks
    // up "/a.jspx".
    if (viewId.charAt(0) != '/')
    {
      viewId = String.format( "/%s", viewId );
    }
    return mViewActivities.get(viewId);
  }

  /**
   * Returns the page flow's metadata beans (ManagedBean objects).
   */
  public Map<String, ManagedBean> getManagedBeans()
  {
    return mManagedBeans;
  }

  /**
   * Returns the activity ID of this task flow's exception handler.
   */
  public ActivityId getExceptionHandlerId()
  {
    return mExceptionHandler;
  }

  /**
   * Returns this task flow's security.
   */
  public Security getSecurity()
  {
    return mSecurity;
  }

  /*
   * Structural modification support
   */

  /**
   * Adds an activity to this task flow.
   * @param activityId the activity id
   * @param type the activity type
   * @param activity the activity metadata
   * @return true if added successfully; false if an error occurs.
   */
  public boolean addActivity(String activityId, String type,
                             Activity activity)
  {
    return addActivity(activityId, type, activity, null);
  }
  
  /**
   * Adds an activity to this task flow at a specifed position, if
   * such a position is supplied. If the position is null, the
   * activity is inserted inside the task flow node.
   * @param activityId the activity id
   * @param type the activity type
   * @param activity the activity metadata
   * @param dp the position where the activity will be added
   * @return true if added successfully; false if an error occurs.
   */
  protected boolean addActivity(String activityId, String type,
                                Activity activity, DomPosition dp )
  {
    // If we're frozen, this method cannot be called on us.
    if (!checkModificationAllowed())
      return false;
    
    ParsingContext pc = getParsingContext();
    Activity metadata = activity;
    
    // A blank or whitespace-only ID counts as missing.
    String trimmed = XmlUtil.nullifyAndTrim(activityId);
    
    if (trimmed == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_ACTIVITY_ID");
      return false;
    }

    if (type == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_ACTIVITY_TYPE" );
      return false;
    }
    else
    if (!checkActivityType(type))
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_UNSUPPORTED_ACTIVTY_TYPE", type );
      return false;
    }

    if (metadata == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_ACTIVITY_METADATA");
      return false;
    }

    DomPosition fixedDP = dp;
    if (fixedDP == null)
    {
      // With no position given, the activity goes inside this page flow's node.
      fixedDP = inside(getNode());
    }

    ActivityId id = new ActivityId( getTaskFlowId(), trimmed );

    PageFlow pageFlow = getMutablePageFlow();
    // Duplicates are detected by activity ID within this task flow.
    if (pageFlow.getActivities().get(id) != null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_ACTIVITY_ALREADY_DEFINED", trimmed);
      return false;
    }

    // Make sure the activitiy has the correct ID set on it's metadata. 
    Node node = metadata.getNode();
    // The id attribute is written before the reparse and the later checks, so it stays on the node
    // even if one of those fails and false is returned.
    if (!XmlUtil.setAttributeText(node, "id", trimmed))
    {
      return false;
    }

    // Perform a pre-check reparse.
    try
    {
      // The node is reparsed in this page flow's context, so the checks below see metadata as this
      // flow would parse it. Any exception is reported as a generic parse failure.
      metadata = ActivityXmlImpl.parse( pc, node );
    }
    catch (Exception ex)
    {
      XmlUtil.log( LOG, SEVERE, pc, "PARSE_ACTIVITY_FAILED");
      return false;
    }

    if (metadata == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "PARSE_ACTIVITY_FAILED");
      return false;
    }

    // Enforce restrictions based on whether this is a bounded or unbounded
    // task flow.
    if (getTaskFlowId() == null)
    {
      if (!unboundedTaskFlowCheck(pc, type, metadata))
      {
        return false;
      }
    }
    else
    {
      if (!boundedTaskFlowCheck(pc, type, metadata))
      {
        return false;
      }
    }

    // The activity is assumed to be OK - Insert this node into the page flow
    return XmlUtil.insertNode(pc, getNode(), node, fixedDP);
  }

  /**
   * Removes an exisiting activity from this task flow.
   */
  public boolean removeActivity( String activityId, Activity metadata )
  {
    // If we're frozen, this method cannot be called on us.
    if (!checkModificationAllowed())
      return false;
    
    ParsingContext pc = getParsingContext();
    
    String trimmed = XmlUtil.nullifyAndTrim(activityId);
    if (trimmed == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_ACTIVITY_ID");
      return false;
    }

    ActivityId id = new ActivityId( getTaskFlowId(), trimmed );

    PageFlow pageFlow = getMutablePageFlow();
    if (pageFlow.getActivities().get(id) == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_CANNOT_FIND_ACTIVITY", trimmed);
      return false;
    }

    // The node removed is the one from the given metadata. Only the ID is checked for existence,
    // so both must describe the same activity.
    return XmlUtil.removeNode(getNode(), metadata.getNode());
  }

  /**
   * Returns the control flow rule for the given from-activity ID.
   */
  public ControlFlowRule getControlFlowRule( String fromActivityId )
  {
    ParsingContext pc = getParsingContext();
    
    String trimmed = XmlUtil.nullifyAndTrim(fromActivityId);
    if (trimmed == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_FROM_ACTIVITY_ID");
      return null;
    }

    ActivityId id = new ActivityId( getTaskFlowId(), trimmed );

    // Looks up only rules present when this page flow was built. A missing rule yields null plus a
    // SEVERE log.
    ControlFlowRule rule = mControlFlowRules.get(id);
    if (rule == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_CONTROL_RULE_NOT_FOUND", trimmed);
      return null;
    }

    // In a mutable context the rule must have a node.
    if (pc.isMutable() && (rule.getNode() == null))
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NODE_NOT_DETERMINED", trimmed);
      return null;
    }

    return rule;
  }

  @Override
  public ControlFlowRuleMobile getMobileControlFlowRule(String fromActivityId)
  {
    return (ControlFlowRuleMobile)getControlFlowRule(fromActivityId);
  }

  /**
   * Adds a control flow rule to this task flow.
   */
  public boolean addControlFlowRule(ControlFlowRule controlFlowRule )
  {
    // If we're frozen, this method cannot be called on us.
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    ControlFlowRule rule = controlFlowRule;
    if (rule == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_CONTROL_FLOW_RULE");
      return false;
    }

    ActivityId id = null;
    try
    {
      // First, reparse the rule from its node in this parsing context.
      rule = ControlFlowRuleXmlImpl.parse( pc, rule.getNode() );

      id = rule.getFromActivityId();
    }
    catch (Exception ex)
    {
      XmlUtil.log( LOG, SEVERE, pc, "PARSE_CONTROL_FLOW_RULE_FAILED");
      return false;
    }

    // A rule with no from-activity is a wildcard rule. The node gets "*" written back. The key is
    // the global wildcard ID in an unbounded flow and is scoped to the task flow ID in a bounded
    // one.
    if (id == null)
    {
      if(pc.getTaskFlowId() == null)
      {
        // For an unbounded task flow, the unique wildcard activity ID is used.
        id = ActivityId.WILDCARD_ACTIVITY_ID;
      }
      else
      {
        // For a bounded task flow, the from activity must be set to the
        // wildcard string.
        id = new ActivityId( pc.getTaskFlowId(), "*");
      }
      rule.setFromActivityId("*");
    }

    // With integrity validation off, the rule is inserted without the duplicate, source and target
    // checks.
    if (performIntegrityValidation())
    {
      PageFlow pageFlow = getMutablePageFlow();

      if (pageFlow != null)
      {

        // Make sure we do not have multiple control flow rules for the same
        // activity..
        if (pageFlow.getControlFlowRules().get(id) != null)
        {
          XmlUtil.log( LOG, SEVERE, pc, "DTRT_CONTROL_RULE_ALREADY_DEFINED", id.getLocalActivityId());
          return false;
        }

        // Next, make sure the from activity ID exists...
        if (id.getLocalActivityId().indexOf("*") < 0)
        {
          if (pageFlow.getActivities().get(id) == null)
          {
            XmlUtil.log( LOG, SEVERE, pc, "DTRT_CANNOT_FIND_ACTIVITY", id.getLocalActivityId());
            return false;
          }
        }

        // Finally, make sure all the to activity IDs are valid.
        for (ControlFlowCase ccase:
              ((ControlFlowRuleXmlImpl)rule).getAllCases())
        {
          ActivityId targetId = ccase.getTargetActivityId();
          if (pageFlow.getActivities().get(targetId) == null)
          {
            XmlUtil.log( LOG, SEVERE, pc, "DTRT_CANNOT_FIND_ACTIVITY", targetId.getLocalActivityId());
            return false;
          }
        }
      }
    }

    return XmlUtil.insertNode(pc, getNode(), rule.getNode());
  }

  @Override
  public boolean addMobileControlFlowRule(ControlFlowRuleMobile rule)
  {
    // Other implementations are rejected with false and no log entry.
    if(rule instanceof ControlFlowRuleXmlImpl)
    {
      return addControlFlowRule((ControlFlowRuleXmlImpl)rule);
    }
    return false;
  }

  /**
   * Removes an existing control flow rule from this task flow.
   */
  public boolean removeControlFlowRule(ControlFlowRule rule )
  {
    // If we're frozen, this method cannot be called on us.
    if (!checkModificationAllowed())
      return false;
    
    ParsingContext pc = getParsingContext();
    if (rule == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_CONTROL_FLOW_RULE");
      return false;
    }

    ActivityId id = rule.getFromActivityId();

    PageFlow pageFlow = getMutablePageFlow();
    if (pageFlow.getControlFlowRules().get(id) == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_CONTROL_RULE_NOT_FOUND", id.getLocalActivityId());
      return false;
    }

    return XmlUtil.removeNode(getNode(), rule.getNode());
  }

  /**
   * Removes an existing control flow rule from this task flow.
   */
  @Override
  public boolean removeMobileControlFlowRule(ControlFlowRuleMobile rule)
  {
    // Other implementations are rejected with false and no log entry.
    if (rule instanceof ControlFlowRuleXmlImpl)
    {
      return removeControlFlowRule((ControlFlowRuleXmlImpl) rule);
    }
    return false;
  }
  /**
   * Returns the task flow ID of the taskflow
   */
  public TaskFlowId getTaskFlowId() 
  {

    ParsingContext pc = getParsingContext();
    // Null for an unbounded task flow.
    return pc.getTaskFlowId();
  }


  private boolean boundedTaskFlowCheck(ParsingContext pc, 
                                       String type, 
                                       Activity metadata)
  {
    // Enforce restrictions for bounded task flows.
    if (type.equals("view") && (metadata instanceof View))
    {
      View view = (View)metadata;
      // Bookmarks are rejected for views in bounded task flows.
      if (view.getBookmark() != null)
      {
        XmlUtil.log( LOG, SEVERE, pc, "DTRT_NO_BOOKMARK_IN_BOUNDED");
        return false;
      }
      
      TrainStop trainStop = view.getTrainStop();
      // The train check runs only under integrity validation and needs getMutablePageFlow() to be
      // a TaskFlowDefinition.
      if (performIntegrityValidation())
      {
        TaskFlowDefinition taskFlow = 
                                    (TaskFlowDefinition)getMutablePageFlow();
        if(trainStop != null && !taskFlow.isTrain())
        {
          XmlUtil.log( LOG, SEVERE, pc, "DTRT_NO_TRAIN");
          return false;
        }
      }
    }

    return true;
  }

  /**
   * A page flow is its own mutable page flow, so the duplicate checks run against this object's
   * maps.
   */
  public PageFlow getMutablePageFlow()
  {
    return this;
  }
  
  private boolean unboundedTaskFlowCheck(ParsingContext pc, 
                                         String type, 
                                         Activity metadata)
  {
    // Enforce restrictions for unbounded task flows.
    if (type.equals("view") && (metadata instanceof View))
    {
      View view = (View)metadata;
      
      // Train stops are rejected for views in unbounded task flows.
      if (view.getTrainStop() != null)
      {
        XmlUtil.log( LOG, SEVERE, pc, "DTRT_NO_TRAIN_STOP_IN_UNBOUNDED");
        return false;
      }
    }

    return true;
  }

  /**
   * helper method for setting up the control flow rules of a page flow.
   * This causes the individual nested objects to have their context
   * set up correctly.
   */

  protected void setUpPageFlow(Collection<ControlFlowRule> pageFlowRules,
                               PageFlow pageFlow)
  {
    // Rules are linked back to the page flow only in a mutable context. Every rule must be a
    // ControlFlowRuleXmlImpl.
    if (pageFlow.getParsingContext().isMutable())
    {
      for(ControlFlowRule rule : pageFlowRules)
      {
        ((ControlFlowRuleXmlImpl)rule).setMutablePageFlow(pageFlow);
        ((ControlFlowRuleXmlImpl)rule).setPerformIntegrityValidation(
          ((PageFlowXmlImpl)pageFlow).performIntegrityValidation());
      }
    }
  }


  /**
   * Adds a new managed bean to the task flow.
   */
  public boolean addManagedBean(ManagedBean bean )
  {
    // If we're frozen, this method cannot be called on us.
    if (!checkModificationAllowed())
      return false;
    
    ParsingContext pc = getParsingContext();
    if (bean == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_MANAGED_BEAN");
      return false;
    }

    // First, ensure that it does not already exist.
    PageFlow pageFlow = getMutablePageFlow();
    if (pageFlow != null)
    {
      String beanName = bean.getName();
      if (pageFlow.getManagedBeans().get(beanName) != null)
      {
        XmlUtil.log( LOG, SEVERE, pc, "DTRT_MANAGED_BEAN_ALREADY_DEFINED", beanName);
        return false;
      }
    }

    // The bean is assumed to be OK - Insert this node into the page flow
    return XmlUtil.insertNode(pc, getNode(), bean.getNode());
  }

  /**
   * Removes an exisiting managed bean from this task flow.
   */
  public boolean removeManagedBean( ManagedBean bean )
  {
    // If we're frozen, this method cannot be called on us.
    if (!checkModificationAllowed())
      return false;
    
    ParsingContext pc = getParsingContext();
    if (bean == null)
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_NULL_MANAGED_BEAN");
      return false;
    }

    // Membership uses the bean's equals over all values, not a lookup by name.
    if (!mManagedBeans.containsValue(bean))
    {
      XmlUtil.log( LOG, SEVERE, pc, "DTRT_MANAGED_BEAN_NOT_FOUND");
      return false;
    }

    return XmlUtil.removeNode(getNode(), bean.getNode());
  }

  /**
   * Parses a set of bean nodes and returns a map containing
   * the ManagedBean objects representing those beans. The map will
   * contain both the existing beans passed and the newly parsed ones.
   * @param pc the ParsingContext in which to store any parse context
   * information.  For example, this may be used to indicate that an
   * error occured while parsing the XML.
   * @param beanNodes a list of "managed-bean" elements to be parsed.
   * @param existingBeans a map containing the existing beans to be included
   * in the map.
   */
  protected static Map<String, ManagedBean>
  parseBeans(ParsingContext pc, List<Node> beanNodes,
             Map<String, ManagedBean> existingBeans)
  {
    int size = beanNodes.size() + existingBeans.size();
    // Returns the shared immutable empty map when there is nothing to hold.
    if (size == 0)
    {
      return Collections.emptyMap();
    }

    // Sized so the default 0.75 load factor never triggers a resize. For example, 6 beans give
    // 6/.75 + 1 = 9 buckets.
    Map<String, ManagedBean> beans =
      new HashMap<String, ManagedBean>((int)(size/.75f) + 1);

    // Put the existing beans in the map.
    beans.putAll(existingBeans);

    for (Node beanNode : beanNodes)
    {
      // Nodes that parse to null are skipped without a message.
      ManagedBean bean = ManagedBeanXmlImpl.parse(pc, beanNode);

      if (bean != null)
      {
        // If a duplicate name has been specified, issue a warning.
        String beanName = bean.getName();
        // A later bean with the same name replaces the earlier one, including an existing bean.
        // The duplicate is only warned about, never rejected.
        if (beans.get(beanName) != null)
        {
          if(LOG.isWarning())
          {
            String foundLocation = XmlUtil.getLocation(LOG, pc);
            LOG.warning("DUPLICATE_MANAGED_BEAN", 
                        XmlUtil.addLocation(LOG, pc, beanName, foundLocation));
          }
        }

        // Insert the new managed bean into the map.
        beans.put(beanName, bean);
      }
    }

    return beans;
  }

  /**
   * A page flow is its own mutable page flow, so this does nothing.
   * @param pageFlow ignored
   */

  public void setMutablePageFlow(PageFlow pageFlow)
  {

  }

  /**
   * Sets the activity ID of this task flow's default
   * <code>ExceptionHandler</code>.
   * @param id the activity ID of the <code>ExceptionHandler</code>.
   * @return <code>true</code> if the attribute is set otherwise
   * <code>false</code>.
   */
  public boolean setExceptionHandlerId(String id)
  {
    // Only the node's exception-handler value is written. getExceptionHandlerId() keeps returning
    // the value from build time.
    return setNodeValue("exception-handler", id);
  }

  private boolean checkActivityType(String type)
  {
    ParsingContext pc = getParsingContext();
    // Outside a mobile context every type is accepted. In one, only MOBILE_ACTIVITIES are.
    if(!pc.isMobile())
    {
      return true;
    }
    if(ActivityType.MOBILE_ACTIVITIES.contains(type))
    {
      return true;
    }
    return false;
  }

  /** The logger */
  private static final ADFLogger LOG = createADFLogger(PageFlowXmlImpl.class);

  /**
   * The managed beans of this task flow.
   */
  private Map<String, ManagedBean> mManagedBeans;

  /**
   * The control flow rules for this ActivityGraph
   */
  private Map<ActivityId, ControlFlowRule> mControlFlowRules;

  /**
   * The activities for this ActivityGraph
   */
  private Map<ActivityId, Activity> mActivities;

  /**
   * The activity ID of this task flow's default <code>ExceptionHandler</code>
   * instance.
   */
  private ActivityId mExceptionHandler;

  /**
   * This task flow's security elements.
   */
  private Security mSecurity;

  /**
   * A mapping from view id's to view activity IDs.
   */
  private Map<String, ActivityId> mViewActivities;

  /**
   * A builder for PageFlowXmlImpl instances.
   */
  public static class Builder extends UIInfoXmlImpl.Builder
  {
    
    public Builder()
    {
      super();
      // Do no more.
    }

    /**
     * Sets the activities for the ActivityGraph.
     * @param activities the map of activities
     */
    public Builder activities(Map<ActivityId, Activity> activities)
    {
      mActivities = activities;
      
      // Generate a view-specific mapping.  This mapping will map an
      // id such as "/oneFrag.jspx" to the activity ID.
      mViewActivities = new HashMap<String, ActivityId>(activities.size());
      // Iteration follows the map's order. For a duplicated view id, the activity met first is
      // kept and each later one only logs a warning.
      for (Entry<ActivityId, Activity> activityEntry: activities.entrySet())
      {
        Activity activity = activityEntry.getValue();
        if (activity.getType() == "view")
        {
          ViewXmlImpl view = (ViewXmlImpl)activity.getMetadataObject();
          String viewId = view.getViewId();

          // If no view-id is provided, use the default view ID.
          if (viewId == null)
          {
            // Activities without a view-id are keyed by the default view ID derived from their
            // activity ID.
            viewId = ViewIdUtils.getDefaultViewId(activity.getId());
          }
          
          ActivityId existingActivity = mViewActivities.get(viewId);
          if (existingActivity != null)
          {
            XmlUtil.log( PageFlowXmlImpl.LOG, WARNING, activity.getParsingContext(), "DUPLICATE_VIEW_ID", viewId);
          }
          else
          {
            mViewActivities.put(viewId, activityEntry.getKey());
          }
        }
      }
  
      return this;
    }
    
    /**
     * Sets the beans for this task flow.
     * @param beans the map of beans.
     */
    public Builder beans(Map<String, ManagedBean> beans)
    {
      mManagedBeans = beans;
      return this;
    }

    /**
     * Sets the control flow rules for the ActivityGraph.
     * @param controlFlowRules the map of control flow rules
     */
    public Builder controlFlowRules(Map<ActivityId, ControlFlowRule> controlFlowRules)
    {
      mControlFlowRules = controlFlowRules;
      return this;
    }

    /**
     * Sets the activity ID of the page flow's exception handler
     * @param exceptionHandler an activity ID.
     */
    public Builder exceptionHandler(ActivityId exceptionHandler)
    {
      mExceptionHandler = exceptionHandler;
      return this;
    }

    /**
     * Sets the page flow's security
     * @param security a <code>Security</code> instance.
     */
    public Builder security(Security security)
    {
      mSecurity = security;
      return this;
    }
    
    /**
     * Builds a page flow.
     */
    public PageFlowXmlImpl build()
    {
      PageFlowXmlImpl pageFlow = new PageFlowXmlImpl();
      
      init( pageFlow );
      
      return pageFlow;
    }
    
    protected void init(PageFlowXmlImpl pageFlow)
    {
      super.init(pageFlow);
      
      // Unmodifiable views are used to ensure that stray
      // edits outside the objects do not occur.
      pageFlow.mActivities = unmodifiableMap(mActivities);
      pageFlow.mViewActivities = unmodifiableMap(mViewActivities);
      pageFlow.mControlFlowRules = unmodifiableMap(mControlFlowRules);
      pageFlow.mManagedBeans = unmodifiableMap(mManagedBeans);
      pageFlow.mExceptionHandler = mExceptionHandler;
      pageFlow.mSecurity = mSecurity;
    }

    /**
     * The empty defaults make build() give empty maps, not null, for anything never set. Passing
     * null to activities() throws at size().
     */
    private Map<ActivityId, ControlFlowRule> mControlFlowRules = 
      Collections.emptyMap();
    private Map<ActivityId, Activity> mActivities = Collections.emptyMap();
    private Map<String, ActivityId> mViewActivities = Collections.emptyMap();
    private Map<String, ManagedBean> mManagedBeans = Collections.emptyMap();
    private ActivityId mExceptionHandler;
    private Security mSecurity;
  }
}
