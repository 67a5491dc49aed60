package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.beans.ManagedBean;

/**
 * A set of activities joined by control flow rules: the unbounded task flow, or a bounded
 * one ({@link TaskFlowDefinition}).
 */
public interface PageFlow extends UIInfo
{
  /**
   * Returns the id of the task flow, or null for the unbounded task flow.
   */
  public TaskFlowId getTaskFlowId();

  /**
   * Returns the control flow rules keyed by their from-activity id.
   */
  public Map<ActivityId, ControlFlowRule> getControlFlowRules();

  /**
   * Returns the activities keyed by their id.
   */
  public Map<ActivityId, Activity> getActivities();

  /**
   * Returns the managed beans keyed by name.
   */
  public Map<String, ManagedBean> getManagedBeans();

  /**
   * Returns the id of the exception handler activity, or null.
   */
  public ActivityId getExceptionHandlerId();

  /**
   * Returns the id of the view activity with a JSF view id (such as "/home" in the
   * unbounded task flow, or "/flow/step1" in bounded task flow "flow"), or null.
   */
  public ActivityId getViewActivity(String viewId);
}
