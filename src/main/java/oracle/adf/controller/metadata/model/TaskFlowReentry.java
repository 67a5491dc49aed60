package oracle.adf.controller.metadata.model;

/**
 * Whether a task flow may be reentered (through the browser back button).
 */
public interface TaskFlowReentry extends UIInfo
{
  /**
   * Returns false for &lt;reentry-not-allowed/&gt;.
   */
  public boolean isAllowed();

  /**
   * Returns true for &lt;reentry-outcome-dependent/&gt;: the outcome the task flow
   * returned with decides.
   */
  public boolean isOutcomeDependent();
}
