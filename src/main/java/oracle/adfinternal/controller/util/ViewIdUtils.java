package oracle.adfinternal.controller.util;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ActivityType;
import oracle.adf.controller.metadata.model.PageFlow;

/**
 * Maps JSF view ids to view activities and back. The JSF view id of a view activity is
 * "/activity" in the unbounded task flow and "/taskFlow/activity" in bounded task flow
 * "taskFlow" ({@link ActivityId#getViewId()}); the page that renders it is a separate
 * name ({@link oracle.adf.controller.metadata.model.View#getPageName()}).
 */
public final class ViewIdUtils
{
  private ViewIdUtils()
  {
  }

  /**
   * Returns the JSF view id of an activity.
   */
  public static String getDefaultViewId(ActivityId activityId)
  {
    return activityId.getViewId();
  }

  /**
   * Returns the view activity that has a JSF view id in a task flow.
   * @param taskFlowId the task flow, null for the unbounded task flow
   * @param viewId the JSF view id
   * @return the activity id, or null if the task flow has no view activity with that id
   */
  public static ActivityId viewIdToActivityId(TaskFlowId taskFlowId, String viewId)
  {
    if ((viewId == null) || (viewId.length() == 0))
    {
      return null;
    }
    MetadataService service = MetadataService.getInstance();
    PageFlow pageFlow = (taskFlowId == null) ? service.getAdfPageFlow() :
      service.getTaskFlowDefinition(taskFlowId);
    if (pageFlow == null)
    {
      return null;
    }
    return pageFlow.getViewActivity(viewId);
  }

  /**
   * Tells whether an activity exists and is a view activity.
   * @param activityId the activity, may be null
   */
  public static boolean isValidViewActivity(ActivityId activityId)
  {
    if (activityId == null)
    {
      return false;
    }
    Activity activity = MetadataService.getInstance().getActivity(activityId);
    return (activity != null) && ActivityType.VIEW.equals(activity.getType());
  }

  /**
   * Turns a view id or local id given by an application into the local id of an activity:
   * surrounding blanks and the path before the last '/' are dropped, so "/home",
   * "home" and "/flow/home" all give "home".
   * @param viewId the id, may be null
   * @return the local activity id, or null if none remains
   */
  public static String normalizeViewId(String viewId)
  {
    if (viewId == null)
    {
      return null;
    }
    String id = viewId.trim();
    while (id.endsWith("/"))
    {
      id = id.substring(0, id.length() - 1);
    }
    id = id.substring(id.lastIndexOf('/') + 1);
    return (id.length() == 0) ? null : id;
  }
}
