package oracle.adfinternal.controller.util.model;

import java.io.Serializable;

/**
 * A savepoint in the transaction of a data-control frame, created by
 * {@link DCFrame#createSavepoint()} and given back to the same frame to restore or release
 * it. The controller keeps it on the page-flow stack entry of the task flow that made it.
 */
public interface TaskFlowSavepoint
  extends Serializable
{
}
