package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;

/**
 * The control flow cases that leave one activity (or the activities a wildcard matches).
 */
public interface ControlFlowRule extends UIInfo
{
  /**
   * Returns the activity the rule leaves from; its local id may be a wildcard such as "*".
   */
  public ActivityId getFromActivityId();

  /**
   * Returns the case for an action and outcome: the case with both, else the case with the
   * outcome only, else the case with the action only, else the default case; or null.
   */
  public ControlFlowCase getControlFlowCase(String fromAction, String outcome);

  /**
   * Returns the cases that give both an action and an outcome.
   */
  public Map<String, ControlFlowCase> getActionAndOutcomeCases();

  /**
   * Returns the cases that give only an action, keyed by the action.
   */
  public Map<String, ControlFlowCase> getActionOnlyCases();

  /**
   * Returns the cases that give only an outcome, keyed by the outcome, in document order.
   */
  public Map<String, ControlFlowCase> getOutcomeOnlyCases();

  /**
   * Returns the case that gives neither action nor outcome, or null.
   */
  public ControlFlowCase getDefaultCase();

  /**
   * Sets the from-activity id of a mutable rule.
   * @return true on success
   */
  public boolean setFromActivityId(String fromActivityId);
}
