package oracle.adf.controller.metadata.model;

/**
 * The outcome of a task-flow-return activity and what returning does.
 */
public interface Outcome
{
  /**
   * Returns the outcome name given to the caller.
   */
  public String getName();

  /**
   * Tells whether a task flow with outcome-dependent reentry may be reentered after
   * returning with this outcome (false with &lt;reentry-not-allowed/&gt;).
   */
  public boolean isReentryAllowed();

  /**
   * Returns how a transaction the task flow started is ended, or null if not given.
   */
  public TransactionResolution getTransactionResolution();

  /**
   * Tells whether the save point made on entry is restored (&lt;restore-save-point/&gt;).
   */
  public boolean shouldRestoreSavePoint();
}
