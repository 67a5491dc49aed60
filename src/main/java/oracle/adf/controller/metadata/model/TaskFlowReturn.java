package oracle.adf.controller.metadata.model;

/**
 * Metadata of a task-flow-return activity.
 */
public interface TaskFlowReturn
{
  /**
   * Returns the outcome given to the caller; never null.
   */
  public Outcome getOutcome();
}
