package oracle.adf.controller.metadata.model;

import oracle.adf.controller.metadata.ActivityId;

/**
 * A case of a control flow rule: where an action and/or outcome leads.
 */
public interface ControlFlowCase extends UIInfo
{
  /**
   * Returns the action expression the case applies to, or null for any action.
   */
  public String getFromAction();

  /**
   * Returns the outcome the case applies to, or null for any outcome.
   */
  public String getFromOutcome();

  /**
   * Returns the activity the case leads to.
   */
  public ActivityId getTargetActivityId();

  /**
   * Returns the EL condition that must be true for the case to apply, or null.
   */
  public String getGuardCondition();
}
