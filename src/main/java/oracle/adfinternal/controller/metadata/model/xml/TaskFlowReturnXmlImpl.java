/*
 * Parses a task-flow-return activity. parseMetadata scans every child element once and collects
 * the outcome name, the reentry flag, commit or rollback, and restore-save-point. It then packs
 * them into one OutcomeXmlImpl, which the Builder stores on the new activity. Children with any
 * other name are ignored. equivalentContent leaves the comparison to the outcome's own equivalent.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.Outcome;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowReturn;
import oracle.adf.controller.metadata.model.TransactionResolution;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;

/**
 * XML DOM-based implementation of a task-flow-return activity:
 * <pre>
 * &lt;task-flow-return id="done"&gt;
 *   &lt;outcome&gt;&lt;name&gt;done&lt;/name&gt;&lt;/outcome&gt;
 *   &lt;reentry-allowed/&gt; or &lt;reentry-not-allowed/&gt;   (optional; allowed by default)
 *   &lt;commit/&gt; or &lt;rollback/&gt;                        (optional)
 *   &lt;restore-save-point/&gt;                           (optional)
 * &lt;/task-flow-return&gt;
 * </pre>
 */
public class TaskFlowReturnXmlImpl extends ActivityXmlImpl
  implements TaskFlowReturn, ActivityParsingLogic
{
  protected TaskFlowReturnXmlImpl()
  {
    super();
  }

  public Outcome getOutcome()
  {
    return mOutcome;
  }

  /**
   * Parses a task-flow-return element.
   */
  public TaskFlowReturn parseMetadata(ParsingContext pc, Element element)
  {
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);
    String outcomeName = null;
    // Reentry defaults to allowed, and only a reentry-not-allowed child turns it off. A
    // reentry-allowed child therefore changes nothing.
    boolean reentryAllowed = true;
    TransactionResolution resolution = null;
    boolean restoreSavePoint = false;

    // Children are read in document order, and a later child overwrites an earlier one. For
    // example, commit followed by rollback yields ROLLBACK, and two outcome elements keep the
    // second one's name, even a null one.
    for (Element node : XmlUtil.getChildElements(element))
    {
      String name = node.getNodeName();
      if (name.equals("outcome"))
      {
        // The value comes from the outcome element's own name child. An outcome without one leaves
        // outcomeName null.
        outcomeName =
          XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "name"));
      }
      else if (name.equals("reentry-not-allowed"))
      {
        reentryAllowed = false;
      }
      else if (name.equals(TransactionResolution.COMMIT.getName()))
      {
        // The commit and rollback tags are matched against the names that the
        // TransactionResolution constants report, not against literal strings.
        resolution = TransactionResolution.COMMIT;
      }
      else if (name.equals(TransactionResolution.ROLLBACK.getName()))
      {
        resolution = TransactionResolution.ROLLBACK;
      }
      else if (name.equals("restore-save-point"))
      {
        restoreSavePoint = true;
      }
    }

    // A missing outcome name only produces a warning. The activity is still built, with a null
    // name inside its outcome.
    if (outcomeName == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "task-flow-return " + uiInfo.getIdAttribute(),
                                      "outcome"));
    }

    // The outcome is created once from the collected values, and the builder passes that same
    // object to the built activity.
    Builder builder = new Builder().outcome(
      new OutcomeXmlImpl(outcomeName, reentryAllowed, resolution, restoreSavePoint));
    builder.uiInfo(uiInfo).parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(element);
    }
    return builder.build();
  }

  @Override
  protected boolean equivalentContent(ActivityXmlImpl other)
  {
    // Only another task-flow-return activity can match. The comparison then covers the outcome's
    // name, reentry flag, resolution and restore flag.
    return (other instanceof TaskFlowReturnXmlImpl) &&
      mOutcome.equivalent(((TaskFlowReturnXmlImpl)other).mOutcome);
  }

  /**
   * Builds task-flow-return activities.
   */
  protected static class Builder extends ActivityXmlImpl.Builder
  {
    public TaskFlowReturnXmlImpl.Builder outcome(OutcomeXmlImpl outcome)
    {
      mOutcome = outcome;
      return this;
    }

    @Override
    public TaskFlowReturnXmlImpl build()
    {
      TaskFlowReturnXmlImpl built = new TaskFlowReturnXmlImpl();
      init(built);
      return built;
    }

    protected void init(TaskFlowReturnXmlImpl built)
    {
      // The inherited activity fields are set before the outcome.
      super.init(built);
      built.mOutcome = mOutcome;
    }

    private OutcomeXmlImpl mOutcome;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowReturnXmlImpl.class);

  private OutcomeXmlImpl mOutcome;
}
