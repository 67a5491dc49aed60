package oracle.adfinternal.controller.activity;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;

/**
 * Base class of the activity logics: the defaults shared by all activity
 * types. Subclasses implement {@link #execute}.
 */
public abstract class ActivityLogicImpl implements ActivityLogic
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(ActivityLogicImpl.class);

  /**
   * By default no pre-navigate event is published.
   * @return false
   */
  public boolean canPublishPreNavigateEvent()
  {
    return false;
  }

  /**
   * Creates an event that logs, at FINE, how long the activity took, with the
   * activity's type and id as context.
   */
  public TimedEvent createTimedEvent(Activity activity, Object metadata)
  {
    return LogUtils.createTimedEvent(TimedEventKey.EXECUTE_ACTIVITY, LOG, null,
                                     activity.getType(), activity.getId());
  }

  /**
   * Checks that the current user may still read the task flow that holds the
   * current activity of the routing state. Activities of the unbounded task
   * flow need no task flow permission.
   * @param routingState the routing state whose current activity is checked
   * @throws oracle.adf.controller.security.AuthorizationException if the user
   *         lacks the permission (AuthenticationRequiredException if the user
   *         must log in first)
   */
  protected void checkReadPermission(RoutingState routingState)
  {
    ActivityId activityId = routingState.getCurrentActivity();
    if (activityId != null)
    {
      TaskFlowId taskFlowId = activityId.getTaskFlowId();
      if (taskFlowId != null)
      {
        AuthorizationEnforcer.checkRead(taskFlowId);
      }
    }
  }

  /**
   * Ends routing at the activity just executed.
   */
  protected static void completeRouting(RoutingState routingState)
  {
    routingState.setCurrentFromAction(null);
    routingState.setCurrentOutcome(null);
    routingState.setNextActivity(null);
    routingState.setRoutingComplete(true);
  }
}
