package oracle.adf.controller.internal;

import javax.faces.context.FacesContext;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;

/**
 * An application hook that supplies activities which the task flow metadata
 * does not define. The metadata service asks it first on every activity
 * lookup.
 * <p>
 * The controller finds it in the application scope under this class's name,
 * or else as the first service declared in
 * <code>META-INF/services/oracle.adf.controller.internal.AdfcActivityProvider</code>.
 */
public abstract class AdfcActivityProvider
{
  protected AdfcActivityProvider()
  {
  }

  /**
   * @return the activity with that id, or null to use the task flow metadata
   */
  public abstract Activity getActivity(FacesContext context, ActivityId activityId);

  /**
   * @param taskFlowId the task flow, null for the unbounded task flow
   * @param viewId a JSF view id
   * @return the id of the activity that shows the view, or null if unknown
   */
  public abstract ActivityId getActivityId(TaskFlowId taskFlowId, String viewId);
}
