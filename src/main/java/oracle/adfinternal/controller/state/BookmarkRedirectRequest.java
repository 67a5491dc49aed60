package oracle.adfinternal.controller.state;

import java.io.Serializable;

import oracle.adf.controller.metadata.ActivityId;

/**
 * A redirect to a bookmarkable view activity, queued to be issued later in the request.
 */
public class BookmarkRedirectRequest implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * @param activityId the view activity to redirect to
   */
  public BookmarkRedirectRequest(ActivityId activityId)
  {
    mActivityId = activityId;
  }

  public ActivityId getActivityId()
  {
    return mActivityId;
  }

  private final ActivityId mActivityId;
}
