package oracle.adfinternal.controller.activity;

import java.util.Map;

import oracle.adf.controller.activity.UnknownActivityTypeException;
import oracle.adf.controller.metadata.model.ActivityType;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Gives the activity logic for an activity type. The logics are built in and
 * created when this class loads, so the factory can be used from static
 * initializers, without a FacesContext.
 * <p>
 * The activity types are exactly those the metadata parser accepts:
 * <code>view</code>, <code>url-view</code>, <code>task-flow-call</code>,
 * <code>task-flow-return</code> and <code>save-point-restore</code>. The logics
 * are stateless and shared.
 */
public final class ActivityLogicFactory
{
  private static final Map<String, ActivityLogic> LOGICS =
    Map.of(ActivityType.VIEW, new ViewActivityLogic(),
           ActivityType.URL_VIEW, new UrlViewActivityLogic(),
           ActivityType.TASK_FLOW_CALL, new TaskFlowCallActivityLogic(),
           ActivityType.TASK_FLOW_RETURN, new TaskFlowReturnActivityLogic(),
           ActivityType.SAVE_POINT_RESTORE, new SavePointRestoreActivityLogic());

  private ActivityLogicFactory()
  {
  }

  /**
   * @param activityType the activity type, e.g. "view"
   * @return the shared logic of that type
   * @throws UnknownActivityTypeException if no logic exists for the type
   */
  public static ActivityLogic getActivityImplementation(String activityType)
    throws UnknownActivityTypeException
  {
    ActivityLogic logic = (activityType == null) ? null : LOGICS.get(activityType);
    if (logic == null)
    {
      throw new UnknownActivityTypeException(ExceptionKey.UNKNOWN_ACTIVITY_TYPE, null,
                                             activityType);
    }
    return logic;
  }
}
