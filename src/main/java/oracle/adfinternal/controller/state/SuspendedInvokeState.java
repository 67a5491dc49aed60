package oracle.adfinternal.controller.state;

import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.engine.ControlFlowEngine;

/**
 * A task flow invocation (from a URL or in a region) interrupted by a login.
 */
public class SuspendedInvokeState extends SuspendedState
{
  private static final long serialVersionUID = 1L;

  public SuspendedInvokeState(RoutingState routingState, RequestState requestState)
  {
    super(routingState, requestState);
  }

  /**
   * Invokes the task flow again. Whether it may be invoked from a URL was checked before
   * the work was suspended, so it is not checked again.
   */
  @Override
  protected boolean resumeWork(AdfcContext adfcContext)
  {
    return ControlFlowEngine.getInstance().invokeTaskFlow(adfcContext,
                                                          getReturnUrl(),
                                                          getTaskFlowId(),
                                                          getInParams(),
                                                          getParentDcFrame(),
                                                          isDoUrlParamConversion(),
                                                          false);
  }
}
