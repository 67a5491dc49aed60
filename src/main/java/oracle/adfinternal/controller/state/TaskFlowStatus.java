package oracle.adfinternal.controller.state;

/**
 * The status of a task flow on a page flow stack.
 */
public enum TaskFlowStatus
{
  /** The task flow is running. */
  ACTIVE,
  /** The task flow returned through a task flow return activity. */
  COMPLETED,
  /** The task flow was left without returning. */
  ABANDONED
}
