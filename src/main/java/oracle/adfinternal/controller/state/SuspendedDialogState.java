package oracle.adfinternal.controller.state;

import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.engine.ControlFlowEngine;

/**
 * A dialog task flow invocation interrupted by a login.
 */
public class SuspendedDialogState extends SuspendedState
{
  private static final long serialVersionUID = 1L;

  public SuspendedDialogState(RoutingState routingState, RequestState requestState)
  {
    super(routingState, requestState);
  }

  /**
   * Invokes the dialog task flow again from its task-flow-call activity.
   */
  @Override
  protected boolean resumeWork(AdfcContext adfcContext)
  {
    return ControlFlowEngine.getInstance().invokeDialogTaskFlow(adfcContext,
                                                                getActivityId(),
                                                                getTaskFlowId(),
                                                                getInParams(),
                                                                getParentDcFrame());
  }
}
