package oracle.adfinternal.controller.state;

import oracle.adf.controller.resource.ExceptionKey;
import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.util.Utils;

/**
 * A navigation interrupted by a login: the routing state already names the activity
 * to go to next.
 */
public class SuspendedNavigationState extends SuspendedState
{
  private static final long serialVersionUID = 1L;

  public SuspendedNavigationState(RoutingState routingState, RequestState requestState)
  {
    super(routingState, requestState);
  }

  /**
   * Routes again from the saved routing state.
   */
  @Override
  protected boolean resumeWork(AdfcContext adfcContext)
  {
    try
    {
      return ControlFlowEngine.getInstance().doRouting(adfcContext, getRoutingState(), true);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED, e,
                                                  e.getMessage());
    }
  }
}
