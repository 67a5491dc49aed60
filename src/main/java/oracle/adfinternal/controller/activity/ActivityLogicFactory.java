package oracle.adfinternal.controller.activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.activity.UnknownActivityTypeException;
import oracle.adf.controller.metadata.model.ActivityType;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;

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
  @CodeSharingSafe("MutableStaticField") // $CSAnnotator-ok$ - immutable, stateless logics
  private static final Map<String, ActivityLogic> LOGICS;
  static
  {
    Map<String, ActivityLogic> logics = new HashMap<String, ActivityLogic>();
    logics.put(ActivityType.VIEW, new ViewActivityLogic());
    logics.put(ActivityType.URL_VIEW, new UrlViewActivityLogic());
    logics.put(ActivityType.TASK_FLOW_CALL, new TaskFlowCallActivityLogic());
    logics.put(ActivityType.TASK_FLOW_RETURN, new TaskFlowReturnActivityLogic());
    logics.put(ActivityType.SAVE_POINT_RESTORE, new SavePointRestoreActivityLogic());
    LOGICS = Collections.unmodifiableMap(logics);
  }

  private ActivityLogicFactory()
  {
  }

  /**
   * Returns the logic of an activity type.
   * @param activityType the activity type, e.g. "view"
   * @return the shared logic of that type; for "task-flow-call",
   *         "task-flow-return" and "save-point-restore" a
   *         TaskFlowCallActivityLogic, TaskFlowReturnActivityLogic and
   *         SavePointRestoreActivityLogic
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
