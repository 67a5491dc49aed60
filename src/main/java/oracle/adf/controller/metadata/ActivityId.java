package oracle.adf.controller.metadata;

import java.io.Serializable;

import oracle.adf.controller.TaskFlowId;

/**
 * Identifies an activity: the task flow that holds it (null for the unbounded task flow)
 * and its id within that task flow. Local ids of control-flow rules may be wildcards such
 * as "*" or "edit*".
 */
public final class ActivityId implements Serializable
{
  public static final ActivityId WILDCARD_ACTIVITY_ID = new ActivityId(null, "*");

  /**
   * @param taskFlowId the task flow of the activity, null for the unbounded task flow
   * @param localActivityId the id of the activity within its task flow
   * @throws IllegalArgumentException if the local id is null or empty
   */
  public ActivityId(TaskFlowId taskFlowId, String localActivityId)
  {
    if (localActivityId == null || localActivityId.trim().length() == 0)
      throw new IllegalArgumentException("localActivityId");
    mTaskFlowId = taskFlowId;
    mLocalActivityId = localActivityId.trim();
  }

  public TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  public String getLocalActivityId()
  {
    return mLocalActivityId;
  }

  /**
   * Returns the JSF view id of this activity: "/activity" in the unbounded task flow,
   * "/taskFlow/activity" in a bounded one.
   */
  public String getViewId()
  {
    if (mTaskFlowId == null)
      return "/" + mLocalActivityId;
    return "/" + mTaskFlowId.getLocalTaskFlowId() + "/" + mLocalActivityId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof ActivityId))
      return false;
    ActivityId other = (ActivityId)o;
    return mLocalActivityId.equals(other.mLocalActivityId) &&
      ((mTaskFlowId == null) ? other.mTaskFlowId == null : mTaskFlowId.equals(other.mTaskFlowId));
  }

  @Override
  public int hashCode()
  {
    return 31 * ((mTaskFlowId == null) ? 0 : mTaskFlowId.hashCode()) + mLocalActivityId.hashCode();
  }

  @Override
  public String toString()
  {
    return (mTaskFlowId == null) ? mLocalActivityId : mTaskFlowId + ":" + mLocalActivityId;
  }

  private final TaskFlowId mTaskFlowId;
  private final String mLocalActivityId;
  private static final long serialVersionUID = 1L;
}
