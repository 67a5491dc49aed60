/*
 * Turns a control-flow-case element into a ControlFlowCaseXmlImpl that records a navigation rule:
 * the optional action and outcome it matches, the activity it leads to and an optional guard
 * expression. parse reads the four child texts, rejects a case without a target, and passes the
 * values with the descriptive information to the nested Builder. The Builder's init fills the
 * parent fields before the case fields. The same object serves as both ControlFlowCase and
 * ControlFlowCaseMobile.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowCaseMobile;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of a control-flow-case:
 * <pre>
 * &lt;control-flow-case&gt;
 *   &lt;from-action&gt;#{bean.save}&lt;/from-action&gt;   (optional)
 *   &lt;from-outcome&gt;done&lt;/from-outcome&gt;        (optional)
 *   &lt;to-activity-id&gt;next&lt;/to-activity-id&gt;
 *   &lt;if&gt;#{bean.ok}&lt;/if&gt;                      (optional guard condition)
 * &lt;/control-flow-case&gt;
 * </pre>
 */
public final class ControlFlowCaseXmlImpl extends UIInfoXmlImpl
  implements ControlFlowCase, ControlFlowCaseMobile
{
  protected ControlFlowCaseXmlImpl()
  {
    super();
  }

  public String getFromAction()
  {
    return mFromAction;
  }

  public String getFromOutcome()
  {
    return mFromOutcome;
  }

  public ActivityId getTargetActivityId()
  {
    return mTargetActivityId;
  }

  public String getGuardCondition()
  {
    return mGuardCondition;
  }

  /**
   * Parses a control-flow-case element.
   * @return the case, or null if it has no valid to-activity-id
   */
  public static ControlFlowCase parse(ParsingContext pc, Node node)
  {
    // Blank or missing optional children become null, so a case with neither from-action nor
    // from-outcome has both null.
    String fromAction =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "from-action"));
    String fromOutcome =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "from-outcome"));
    String toActivity =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "to-activity-id"));
    String guardCondition =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "if"));

    // Only the target is required. The guard condition is kept as text and is not checked or
    // evaluated here.
    if (toActivity == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "control-flow-case", "to-activity-id"));
      return null;
    }

    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    // The target id is qualified with the task flow being parsed, so to-activity-id next in task
    // flow F becomes ActivityId(F, next).
    Builder builder = new Builder().fromAction(fromAction).outcome(fromOutcome)
                                   .targetActivityId(new ActivityId(pc.getTaskFlowId(), toActivity))
                                   .guardCondition(guardCondition);
    builder.uiInfo(uiInfo).parsingContext(pc);
    // The DOM node is kept only for mutable documents.
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  /**
   * Builds control flow cases.
   */
  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    public ControlFlowCaseXmlImpl.Builder fromAction(String fromAction)
    {
      mFromAction = fromAction;
      return this;
    }

    /**
     * Sets the from-outcome value despite the shorter method name.
     */
    public ControlFlowCaseXmlImpl.Builder outcome(String outcome)
    {
      mFromOutcome = outcome;
      return this;
    }

    public ControlFlowCaseXmlImpl.Builder targetActivityId(ActivityId targetActivityId)
    {
      mTargetActivityId = targetActivityId;
      return this;
    }

    public ControlFlowCaseXmlImpl.Builder guardCondition(String guardCondition)
    {
      mGuardCondition = guardCondition;
      return this;
    }

    @Override
    public ControlFlowCaseXmlImpl build()
    {
      ControlFlowCaseXmlImpl built = new ControlFlowCaseXmlImpl();
      init(built);
      return built;
    }

    protected void init(ControlFlowCaseXmlImpl built)
    {
      super.init(built);
      built.mFromAction = mFromAction;
      built.mFromOutcome = mFromOutcome;
      built.mTargetActivityId = mTargetActivityId;
      built.mGuardCondition = mGuardCondition;
    }

    private String mFromAction;
    private String mFromOutcome;
    private ActivityId mTargetActivityId;
    private String mGuardCondition;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(ControlFlowCaseXmlImpl.class);

  private String mFromAction;
  private String mFromOutcome;
  private ActivityId mTargetActivityId;
  private String mGuardCondition;
}
