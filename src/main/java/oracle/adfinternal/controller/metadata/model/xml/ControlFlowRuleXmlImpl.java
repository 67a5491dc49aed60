/*
 * Turns a control-flow-rule XML element into a rule whose cases are sorted into four buckets, by
 * whether from-action and from-outcome are set: both, outcome only, action only, or neither (the
 * default case). getControlFlowCase resolves a navigation by trying these buckets from most to
 * least specific. parseAndCombineControlFlowRules merges rules that share a from-activity id, and
 * later cases replace earlier ones with the same key. The nested Builder collects the parsed parts
 * and hands them to the rule as unmodifiable maps. The add and remove methods edit the rule's DOM
 * node rather than those maps, and check targets against the page flow given through
 * setMutablePageFlow.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowCaseMobile;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.diagnostic.LoggingLinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  XML-based implementation of ControlFlowRule / ControlFlowRuleMobile.
 * 
 */
public final class ControlFlowRuleXmlImpl 
  extends UIInfoXmlImpl 
  implements ControlFlowRule, 
             ControlFlowRuleMobile, 
             ContainedInPageFlow
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(ControlFlowRuleXmlImpl.class);
// Final-Calling Constructors: /////////////////////////////////////////////////

  protected ControlFlowRuleXmlImpl()
  {
  }

// Accessors: //////////////////////////////////////////////////////////////////

  @Override
  public ActivityId getFromActivityId()
  {
    return mFromActivityId;
  }
  
  /**
   * Goes from most to least specific: the action+outcome pair, then the outcome alone, then the
   * action alone, then the default. For example, with action "save" and outcome "ok", no pair
   * case, an outcome-only case for "ok" and an action-only case for "save", the outcome-only case
   * wins. A null argument skips every bucket that needs it. The result is null when nothing
   * matches and there is no default.
   */
  @Override
  public ControlFlowCase getControlFlowCase(String fromAction,
                                            String outcome)
  {
    ControlFlowCase result = null;
    if (fromAction != null && outcome != null)
      result = mCasesActionAndOutcome.get(generateActionOutcomeKey(fromAction, outcome));
    if (result == null && outcome != null)
      result = mCasesOutcomeOnly.get(outcome);
    if (result == null && fromAction != null)
      result = mCasesActionOnly.get(fromAction);
    if (result == null)
      result = mDefaultCase;
    return result;
  }
  
  /**
   * The cast lets null through; any other case must be a ControlFlowCaseXmlImpl or a
   * ClassCastException is thrown.
   */
  public ControlFlowCaseMobile getMobileControlFlowCase(String fromAction,
                                                        String outcome)
  {
    return (ControlFlowCaseXmlImpl) getControlFlowCase(fromAction, outcome);
  }

  /**
   * The HashSet collapses cases that point to the same activity, so the result holds one entry per
   * distinct target across all four buckets.
   */
  public Collection<ActivityId> getTargetActivityIds()
  {
    HashSet<ActivityId> targets = new HashSet<ActivityId>();

    for (ControlFlowCase cfCase : mCasesActionAndOutcome.values()) {
      targets.add(cfCase.getTargetActivityId());
    }

    for (ControlFlowCase cfCase : mCasesActionOnly.values()) {
      targets.add(cfCase.getTargetActivityId());
    }

    for (ControlFlowCase cfCase : mCasesOutcomeOnly.values()) {
      targets.add(cfCase.getTargetActivityId());
    }

    if (mDefaultCase != null)
      targets.add(mDefaultCase.getTargetActivityId());

    return targets;
  }
  
  @Override
  public Map<String, ControlFlowCase> getActionAndOutcomeCases()
  {
    // This is the unmodifiable view set up by Builder.init, so a put by the caller throws
    // UnsupportedOperationException.
    return mCasesActionAndOutcome;
  }
  
  public Map<String,ControlFlowCaseMobile> getMobileActionAndOutcomeCases()
  {
    Map<String,ControlFlowCase> cases = getActionAndOutcomeCases();
    // Builds a new map, casting each value, so every stored case must implement
    // ControlFlowCaseMobile. Later edits to the result do not reach the rule.
    Map<String,ControlFlowCaseMobile> mobileCases = new HashMap<String,ControlFlowCaseMobile>(cases.size());
    for (Map.Entry<String,ControlFlowCase> entry : cases.entrySet())
    {
      mobileCases.put(entry.getKey(), (ControlFlowCaseMobile)entry.getValue());
    }
    return mobileCases;
  }

  @Override
  public Map<String, ControlFlowCase> getActionOnlyCases()
  {
    return mCasesActionOnly;
  }

  public Map<String,ControlFlowCaseMobile> getMobileActionOnlyCases()
  {
    Map<String,ControlFlowCase> cases = getActionOnlyCases();
    Map<String,ControlFlowCaseMobile> mobileCases = new HashMap<String,ControlFlowCaseMobile>(cases.size());
    for (Map.Entry<String,ControlFlowCase> entry : cases.entrySet())
    {
      mobileCases.put(entry.getKey(),(ControlFlowCaseMobile)entry.getValue());
    }
    return mobileCases;
  }

  @Override
  public Map<String, ControlFlowCase> getOutcomeOnlyCases()
  {
    return mCasesOutcomeOnly;
  }

  public Map<String,ControlFlowCaseMobile> getMobileOutcomeOnlyCases()
  {
    Map<String,ControlFlowCase> cases = getOutcomeOnlyCases();
    // A LinkedHashMap here keeps outcome-only cases in the same iteration order as the source map.
    Map<String,ControlFlowCaseMobile> mobileCases = new LinkedHashMap<String,ControlFlowCaseMobile>(cases.size());
    for (Map.Entry<String,ControlFlowCase> entry : cases.entrySet())
    {
      mobileCases.put(entry.getKey(),(ControlFlowCaseMobile)entry.getValue());
    }
    return mobileCases;
  }

  @Override
  public ControlFlowCase getDefaultCase()
  {
    return mDefaultCase;
  }

  public ControlFlowCaseMobile getMobileDefaultCase()
  {
    return (ControlFlowCaseXmlImpl)getDefaultCase();
  }
  
// Static Factory Methods: /////////////////////////////////////////////////////

  public static ControlFlowRule parse(ParsingContext pc,
                                      Node           node)
  {
    ActivityId fromActivityId = parseFromActivityId(pc, node);

    List<Node> cfCaseNodes = XmlUtil.getChildrenByName(node, "control-flow-case");
    int size = cfCaseNodes.size();
    // A rule element with no control-flow-case children yields null, and
    // parseAndCombineControlFlowRules then skips it. The from-activity id has already been parsed
    // at this point, so a bad id is still logged.
    if (0 == size) {
      return null;
    }
      
    ControlFlowCase        defaultCase = null;
    ArrayList<ControlFlowCase> cases   = new ArrayList<ControlFlowCase>(size);
    int cfCasesActionAndOutcomeSize = 0;
    int cfCasesActionOnlySize = 0;
    int cfCasesOutcomeOnlySize = 0;
    // The first pass only counts each bucket so that the maps can be sized. Cases for which
    // ControlFlowCaseXmlImpl.parse returns null are dropped. If several cases have neither action
    // nor outcome, the last one becomes the default.
    for (Node cfCaseNode : cfCaseNodes) {
      ControlFlowCase cfCase = ControlFlowCaseXmlImpl.parse(pc, cfCaseNode);
      if (cfCase != null) {
        cases.add(cfCase);
        if (cfCase.getFromAction() != null && cfCase .getFromOutcome() != null)
          cfCasesActionAndOutcomeSize++;
        else if (cfCase .getFromOutcome() != null)
          cfCasesOutcomeOnlySize++;
        else if (cfCase.getFromAction() != null)
          cfCasesActionOnlySize++;
        else
          defaultCase = cfCase;
      }
    }
    
    // A capacity of count/0.75 + 1 keeps the map under the default load factor, so filling it
    // never rehashes; for example, 3 cases give (int)4.0 + 1 = 5. Empty buckets get the shared
    // immutable empty map, except the outcome-only bucket, which always gets a LinkedHashMap so
    // that its order is kept.
    Map<String, ControlFlowCase> cfCasesActionAndOutcome = cfCasesActionAndOutcomeSize == 0 ? 
      Collections.<String, ControlFlowCase>emptyMap() : 
      new HashMap<String, ControlFlowCase>((int)(cfCasesActionAndOutcomeSize/0.75F) + 1);
    Map<String, ControlFlowCase> cfCasesActionOnly = cfCasesActionOnlySize == 0 ? 
      Collections.<String, ControlFlowCase>emptyMap() :
      new HashMap<String, ControlFlowCase>((int)(cfCasesActionOnlySize/0.75F) + 1);
    Map<String, ControlFlowCase> cfCasesOutcomeOnly = cfCasesOutcomeOnlySize == 0 ? 
      new LinkedHashMap<String, ControlFlowCase>(0) : 
      new LinkedHashMap<String, ControlFlowCase>((int)(cfCasesOutcomeOnlySize/0.75F) + 1);
    
    // The second pass uses the same branch order as the counting pass. Within one element, a later
    // case with the same key replaces the earlier one. The default case goes into no map.
    for (final ControlFlowCase cfCase : cases) {         
      if (cfCase.getFromAction() != null && cfCase.getFromOutcome() != null)
        cfCasesActionAndOutcome.put(generateActionOutcomeKey(cfCase.getFromAction(), cfCase.getFromOutcome()), cfCase);
      else if (cfCase.getFromOutcome() != null)
        cfCasesOutcomeOnly.put(cfCase.getFromOutcome(), cfCase);
      else if (cfCase.getFromAction() != null)
        cfCasesActionOnly.put(cfCase.getFromAction(), cfCase);
    }

    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);

    Builder builder = new Builder()
                            .fromActivityId(fromActivityId)
                            .casesActionAndOutcome(cfCasesActionAndOutcome)
                            .casesActionOnly(cfCasesActionOnly)
                            .casesOutcomeOnly(cfCasesOutcomeOnly)
                            .defaultCase(defaultCase);
    builder.uiInfo(uiInfo).parsingContext(pc);

    // The DOM node is kept only for a mutable context; addControlFlowCase and
    // removeControlFlowCase insert into and remove from that node.
    if (pc.isMutable()) {
      builder.node(node);
    }

    return builder.build();
  }
  
  private static ActivityId parseFromActivityId(ParsingContext pc, Node node)
  {
    ActivityId fromActivityId = null;
    Node       fromActivityIdNode =
      XmlUtil.getChildByName(node, "from-activity-id");
    String     fromActivityIdStr =
      XmlUtil.getNullifiedAndTrimmedNodeText(fromActivityIdNode);
    // A null text is treated as the wildcard "*".
    if (null == fromActivityIdStr) {
      fromActivityIdStr = "*";
    }

    try {
      // The shared wildcard constant is used only when there is no task flow id. Otherwise "*"
      // becomes an ActivityId scoped to the task flow, just like any named activity.
      if ((pc.getTaskFlowId() == null) && fromActivityIdStr.equals("*")) {
        fromActivityId = ActivityId.WILDCARD_ACTIVITY_ID;
      }
      else {
        fromActivityId = new ActivityId(pc.getTaskFlowId(), fromActivityIdStr);
      }
    } catch (IllegalArgumentException iaex) {
      LOG.warning("PARSE_ACTIVITY_ID_FAIL",
                          XmlUtil.addLocation(LOG, pc, fromActivityIdStr));
      LOG.finest(iaex);
    }
    
    return fromActivityId;
  }
  
  /**
   * This method knows how to to create a "control-flow-rule" element.
   */
  protected static Node createControlFlowRuleNode(ParsingContext pc,
                                                  Document document,
                                                  List<ControlFlowCaseXmlImpl> cases)
  {
    // create the control flow rule node.
    Node ruleNode = XmlUtil.createNode(document, "control-flow-rule");

    // Returns null when the element could not be created, without touching the cases.
    if (null == ruleNode) {
      return null;
    }

    // add all cases to the rule.
    for (ControlFlowCase cfCase : cases) {
      // Each case's own node is inserted under the new rule element, in list order.
      XmlUtil.insertNode(pc, ruleNode, cfCase.getNode());
    }
    
    return ruleNode;
  }
  
  /**
   * This method handles combining multiple elements and 
   * merging duplicate elements into the returned Map.
   */
  protected static Map<ActivityId, ControlFlowRule> parseAndCombineControlFlowRules(ParsingContext pc,
                                                                                    List<Node> cfRuleNodes,
                                                                                    Map<ActivityId,ControlFlowRule> existingRules)
  {
    // The combined count only sizes the map; duplicates may make the final map smaller. With no
    // nodes and no existing rules, an immutable empty map is returned.
    int size = cfRuleNodes.size() + existingRules.size();
    if (0 == size) {
      return Collections.<ActivityId, ControlFlowRule>emptyMap();
    }

    Map<ActivityId, ControlFlowRule> rules = 
      new HashMap<ActivityId, ControlFlowRule>((int)(size/0.75F) + 1);
    // Existing rules go in first so that rules parsed from the nodes merge on top of them.
    rules.putAll(existingRules);

    for (Node ruleNode : cfRuleNodes) {
      ControlFlowRuleXmlImpl cfRule = (ControlFlowRuleXmlImpl) parse(pc, ruleNode);
      if (cfRule != null) {
        // Rules are keyed by from-activity id, so a second element for the same activity is merged
        // rather than stored separately.
        ControlFlowRuleXmlImpl existingRule = 
          (ControlFlowRuleXmlImpl) rules.get(cfRule.getFromActivityId());
        if (existingRule == null) {
          rules.put(cfRule.getFromActivityId(), cfRule);
        }
        else {
          // if we made it here, it means we're redefining an existing rule, so
          // we must combine them.
          existingRule = (ControlFlowRuleXmlImpl) combineControlFlowRules(pc, existingRule, cfRule);
          // The merged rule replaces the earlier entry, so a third element for the same id merges
          // into the result of the first two.
          rules.put(cfRule.getFromActivityId(), existingRule); 
        }
      }
    }

    return rules;
  }

  /**
   * This method combines two control flow rules.
   * 
   * @param existingRule the previously defined rule 
   * @param newRule      the new rule
   * @return the combined rule.
   */
  public static ControlFlowRule combineControlFlowRules(ParsingContext pc,
                                                        ControlFlowRule existingRule, 
                                                        ControlFlowRule newRule)
  {
    ActivityId fromActivityId = existingRule.getFromActivityId();
    // Rules for different from-activity ids are not merged; the mismatch is logged at fine level
    // and null is returned.
    if (!fromActivityId.equals(newRule.getFromActivityId())) {
      XmlUtil.log(LOG, Level.FINE, pc,
                                "ADFc: control flow rules to combine do not have "+
                                "the same activity id.");
      return null;
    }

    if (LOG.isFinest()) {
      XmlUtil.log(LOG, Level.FINEST, pc, "ADFc: Combining rules for fromActivity=" +
                          fromActivityId.toString());
      XmlUtil.log(LOG, Level.FINEST, pc,  "ADFc: Existing Rule: " + existingRule.toString());
      XmlUtil.log(LOG, Level.FINEST, pc,  "ADFc: New Rule: "      + newRule.toString());

    }
    // Existing cases are copied before new ones, so on a shared key the new rule's case wins. For
    // example, if both rules map pair "save--$$--ok", the target comes from the new rule.
    Map<String, ControlFlowCase> cfCasesActionAndOutcome = new HashMap<String, ControlFlowCase>();
    cfCasesActionAndOutcome.putAll(existingRule.getActionAndOutcomeCases());
    cfCasesActionAndOutcome.putAll(newRule.getActionAndOutcomeCases());

    Map<String, ControlFlowCase> cfCasesActionOnly = new HashMap<String, ControlFlowCase>();
    cfCasesActionOnly.putAll(existingRule.getActionOnlyCases());
    cfCasesActionOnly.putAll(newRule.getActionOnlyCases());

    // In a LinkedHashMap, existing outcome-only keys keep their order and new keys are appended. A
    // key present in both keeps its original position but takes the new case.
    Map<String, ControlFlowCase> cfCasesOutcomeOnly = new LinkedHashMap<String, ControlFlowCase>();
    cfCasesOutcomeOnly.putAll(existingRule.getOutcomeOnlyCases());
    cfCasesOutcomeOnly.putAll(newRule.getOutcomeOnlyCases());

    ControlFlowCase defaultCase = existingRule.getDefaultCase();
    // keep the existing rule's default case unless the new rule defines one.
    if ((defaultCase == null) || (newRule.getDefaultCase() != null)) {
      defaultCase = newRule.getDefaultCase();
    }

    Builder builder = new Builder()
                          .fromActivityId(fromActivityId)
                          .casesActionAndOutcome(cfCasesActionAndOutcome)
                          .casesActionOnly(cfCasesActionOnly)
                          .casesOutcomeOnly(cfCasesOutcomeOnly)
                          .defaultCase(defaultCase);
    // The cast requires the existing rule to be a ControlFlowRuleXmlImpl; the combined rule takes
    // its integrity-validation setting.
    builder.performIntegrityValidation(
      ((ControlFlowRuleXmlImpl)existingRule).performIntegrityValidation());
    ControlFlowRuleXmlImpl rule = builder.build();
    
    // The page flow is carried over from the existing rule so that target checks in
    // addControlFlowCase still find the activities.
    if (pc.isMutable()) {
      rule.setMutablePageFlow(((ContainedInPageFlow) existingRule).getMutablePageFlow());
    }

    if (LOG.isFinest()) {
      XmlUtil.log(LOG, Level.FINEST, pc, String.format("ADFc: combined rule for fromActivity=%s: %s",
                      fromActivityId.toString(), rule.toString()));
    }
    
    return rule;
  }

  /**
   * Builds the lookup key so that we have a common algorithm. 
   * @param action that brought us here
   * @param outcome that determines where we need to go next.
   * @return string representation of the two
   */
  public static String generateActionOutcomeKey(String action,
                                                String outcome)
  {
    // Storage and lookup must both use this format; for example, ("save", "ok") becomes
    // "save--$$--ok".
    return action + "--$$--" + outcome;
  }

// Methods: ////////////////////////////////////////////////////////////////////
  
  public boolean addControlFlowCase(ControlFlowCase cfCase)
  {
    // Returns false without logging when checkModificationAllowed refuses the change.
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    if (cfCase == null) {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CASE_NOT_SPECIFIED");
      return false;
    }
    
    ActivityId id = cfCase.getTargetActivityId();
    
    // The target must exist among the page flow's activities, but only when validation is on and a
    // page flow has been set; otherwise any target is accepted.
    if (performIntegrityValidation()) {
      PageFlow pageFlow = getMutablePageFlow();
      if (pageFlow != null) {        
        if (pageFlow.getActivities().get(id) == null)
        {
          XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CANNOT_FIND_ACTIVITY", id.getLocalActivityId());
          return false;
        }        
      }
    }

    // check to see if we already have a control flow case for this outcome/action combination.
    String outcome = cfCase.getFromOutcome();
    String action  = cfCase.getFromAction();
    // A duplicate is judged by the bucket key the new case would use. For example, action "save"
    // with a null outcome is checked only against the action-only map.
    boolean found = containsControlFlowCase(action, outcome);
    if (found) {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CASE_ALREADY_DEFINED",
                             new String[] {action, outcome});
      return false;
    }

    // Success depends only on inserting the case's node into this rule's node.
    return XmlUtil.insertNode(pc, getNode(), cfCase.getNode());
  }

  public boolean addMobileControlFlowCase(ControlFlowCaseMobile cfCase)
  {
    // Only the XML implementation is accepted; any other ControlFlowCaseMobile returns false.
    if (cfCase instanceof ControlFlowCaseXmlImpl)
    {
      return addControlFlowCase(cfCase);
    }
    return false;
  }
  
  @Override
  public boolean setFromActivityId(String fromActivityId)
  {
    // Passes the current local id, or null when no from-activity id was parsed, as the old value.
    // The message key is handed over for the null-value case.
    return setNotNullNodeValue("from-activity-id",
                               (mFromActivityId != null) ?
                                 mFromActivityId.getLocalActivityId() : null,
                               fromActivityId,
                               LOG,
                               "DTRT_NULL_FROM_ACTIVITY_ID");
  }

  public boolean removeControlFlowCase(ControlFlowCase cfCase)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    if (cfCase == null) {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CASE_NOT_SPECIFIED");
      return false;
    }

    String outcome = cfCase.getFromOutcome();
    String action  = cfCase.getFromAction();

    // we're trying the remove the case, we first need to
    // verify that it exists.
    boolean found = containsControlFlowCase(action, outcome);
    // Existence is checked by the action/outcome key, but the node removed is the one belonging to
    // the case passed in.
    if (!found) {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CASE_NOT_FOUND",
                             new String[] {action, outcome});
      return false;
    }

    return XmlUtil.removeNode(getNode(), cfCase.getNode());
  }
  
  public boolean removeMobileControlFlowCase(ControlFlowCaseMobile cfCase)
  {
    if (cfCase instanceof ControlFlowCaseXmlImpl)
    {
      return removeControlFlowCase(cfCase);
    }
    return false;
  }

  /**
   * Picks exactly one bucket using the same branch order as parse, with no fallback to less
   * specific buckets the way getControlFlowCase has. For example, action "save" with a null
   * outcome looks only in the action-only map, even if a default exists.
   */
  private boolean containsControlFlowCase(final String action,
                                 final String outcome)
  {
    boolean found = false;
    // check to see if the case exists.
    if (outcome != null && action != null) {
      String key = generateActionOutcomeKey(action, outcome);
      if (mCasesActionAndOutcome.get(key) != null)
        found = true;
    }
    else if (outcome != null) {
      if (mCasesOutcomeOnly.get(outcome) != null)
        found = true;
    }
    else if (action != null) {
      if (mCasesActionOnly.get(action) != null)
        found = true;
    }
    else if (mDefaultCase != null)
      found = true;
    return found;
  }

// ContainedInPageFlow Implementation: /////////////////////////////////////////

  @Override
  public void setMutablePageFlow(PageFlow pageFlow) 
  { 
    mMutablePageFlow = pageFlow;
  }

  @Override
  public PageFlow getMutablePageFlow()       
  { 
    return mMutablePageFlow; 
  }

// Internal Methods: ///////////////////////////////////////////////////////////
  
  protected Collection<ControlFlowCase> getAllCases()
  {
    // The extra 1 leaves room for the default case. Cases are listed as pair cases, then
    // action-only, then outcome-only, then the default.
    int size = mCasesActionAndOutcome.size() + mCasesActionOnly.size() + mCasesOutcomeOnly.size() + 1;
    List<ControlFlowCase> cases = new ArrayList<ControlFlowCase>(size);
    cases.addAll(mCasesActionAndOutcome.values());
    cases.addAll(mCasesActionOnly.values());
    cases.addAll(mCasesOutcomeOnly.values());
    if (mDefaultCase != null)
      cases.add(mDefaultCase);
    
    return cases;
  }
  
  
// Overrides of Object: ////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(String.format("Rule from \'%s\'", getFromActivityId()));
    for (ControlFlowCase cfc : getAllCases())
    {
      // One line per case, outcome first, then action, then the target; %n gives the platform line
      // separator.
      sb.append(String.format("%n%s/%s --> %s", cfc.getFromOutcome(),
                              cfc.getFromAction(), cfc.getTargetActivityId()));
    }
    return sb.toString();
  }



// Member Variables: ///////////////////////////////////////////////////////////

  private ActivityId mFromActivityId;
  private Map<String, ControlFlowCase> mCasesActionAndOutcome;
  private Map<String, ControlFlowCase> mCasesActionOnly;
  private Map<String, ControlFlowCase> mCasesOutcomeOnly;
  private ControlFlowCase mDefaultCase;
  
  private PageFlow mMutablePageFlow;

// Inner Classes: //////////////////////////////////////////////////////////////
  
  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    /**
     * These defaults let build run without any case setters and produce empty buckets. The
     * outcome-only bucket starts as a LoggingLinkedHashMap.
     */
    public Builder()
    {
      mCasesActionAndOutcome = Collections.<String, ControlFlowCase>emptyMap();
      mCasesActionOnly = Collections.<String, ControlFlowCase>emptyMap();
      mCasesOutcomeOnly = new LoggingLinkedHashMap<String, ControlFlowCase>(0);
    }
    
    public Builder fromActivityId(ActivityId fromActivityId)
    {
      mFromActivityId = fromActivityId;
      return this;
    }
    
    public Builder casesActionAndOutcome(Map<String, ControlFlowCase> casesActionAndOutcome)
    {
      mCasesActionAndOutcome = casesActionAndOutcome;
      return this;
    }
    
    public Builder casesActionOnly(Map<String, ControlFlowCase> casesActionOnly)
    {
      mCasesActionOnly = casesActionOnly;
      return this;
    }
    
    public Builder casesOutcomeOnly(Map<String, ControlFlowCase> casesOutcomeOnly)
    {
      mCasesOutcomeOnly = casesOutcomeOnly;
      return this;
    }
    
    public Builder defaultCase(ControlFlowCase defaultCase)
    {
      mDefaultCase = defaultCase;
      return this;
    }
    
    @Override
    public ControlFlowRuleXmlImpl build()
    {
      ControlFlowRuleXmlImpl built = new ControlFlowRuleXmlImpl();
      // init fills the new instance; it must run before the rule is returned because the
      // constructor sets no fields.
      init(built);
      return built;
    }

    protected void init(ControlFlowRuleXmlImpl built)
    {
      // The parent init runs first to fill the inherited UIInfo fields set through uiInfo and
      // parsingContext.
      super.init(built);
      built.mFromActivityId = mFromActivityId;
      // unmodifiableMap wraps rather than copies, so the rule sees any later change to the map
      // passed to the builder, but it cannot change that map itself.
      built.mCasesActionAndOutcome = Collections.unmodifiableMap(mCasesActionAndOutcome);
      built.mCasesActionOnly = Collections.unmodifiableMap(mCasesActionOnly);
      built.mCasesOutcomeOnly = Collections.unmodifiableMap(mCasesOutcomeOnly);
      built.mDefaultCase = mDefaultCase;
    }
    
    private ActivityId mFromActivityId;
    private Map<String, ControlFlowCase> mCasesActionAndOutcome;
    private Map<String, ControlFlowCase> mCasesActionOnly;
    private Map<String, ControlFlowCase> mCasesOutcomeOnly;
    private ControlFlowCase mDefaultCase;
  }
}
