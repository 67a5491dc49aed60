package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Objects;

import oracle.adf.controller.metadata.ActivityId;

/**
 * A view shown in a view port: the view activity and the page flow stack entry it was
 * reached in. Two view instances are equal when both parts are equal (either may be
 * null).
 */
public class ViewInstance implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * @param activityId the view activity, or null
   * @param stackEntryId the instance token of the page flow stack entry, or null
   */
  public ViewInstance(ActivityId activityId, String stackEntryId)
  {
    mActivityId = activityId;
    mStackEntryId = stackEntryId;
  }

  public ActivityId getActivityId()
  {
    return mActivityId;
  }

  public String getStackEntryId()
  {
    return mStackEntryId;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof ViewInstance))
    {
      return false;
    }
    ViewInstance that = (ViewInstance)other;
    return Objects.equals(mActivityId, that.mActivityId) &&
      Objects.equals(mStackEntryId, that.mStackEntryId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mActivityId, mStackEntryId);
  }

  @Override
  public String toString()
  {
    return "ViewInstance[" + mActivityId + ", " + mStackEntryId + "]";
  }

  private final ActivityId mActivityId;
  private final String mStackEntryId;
}
