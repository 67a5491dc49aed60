package oracle.adf.controller;

/**
 * The context of the task flow currently active in a view port: the task flow on top of
 * the view port's page flow stack.
 */
public interface TaskFlowContext
{
  /**
   * @return the id of the task flow definition, or null for the unbounded task flow
   */
  TaskFlowId getTaskFlowId();

  /**
   * @return true if the task flow's data control frame has uncommitted changes
   */
  boolean isDataDirty();
}
