package oracle.adfinternal.controller.engine;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.util.model.ModelExceptionHandler;

/**
 * The routing state of one routing run. It starts at an activity with a
 * from-action and an outcome; nothing is reached or complete yet.
 * <p>
 * The model exception handler is only set while an activity executes, so it
 * is not serialized.
 */
class RoutingStateImpl implements RoutingState
{
  /**
   * @param fromActivity the activity routing starts from, may be null
   * @param fromAction the from-action, may be null
   * @param outcome the outcome, may be null
   */
  RoutingStateImpl(ActivityId fromActivity, String fromAction, String outcome)
  {
    mCurrentActivity = fromActivity;
    mCurrentFromAction = fromAction;
    mCurrentOutcome = outcome;
  }

  public boolean getRoutingComplete()
  {
    return mRoutingComplete;
  }

  public void setRoutingComplete(boolean routingComplete)
  {
    mRoutingComplete = routingComplete;
  }

  public ActivityId getCurrentActivity()
  {
    return mCurrentActivity;
  }

  public void setCurrentActivity(ActivityId currentActivity)
  {
    mCurrentActivity = currentActivity;
  }

  public String getCurrentFromAction()
  {
    return mCurrentFromAction;
  }

  public void setCurrentFromAction(String fromAction)
  {
    mCurrentFromAction = fromAction;
  }

  public String getCurrentOutcome()
  {
    return mCurrentOutcome;
  }

  public void setCurrentOutcome(String outcome)
  {
    mCurrentOutcome = outcome;
  }

  public ActivityId getNextActivity()
  {
    return mNextActivity;
  }

  public void setNextActivity(ActivityId nextActivity)
  {
    mNextActivity = nextActivity;
  }

  public boolean getActivityReached()
  {
    return mActivityReached;
  }

  public void setActivityReached(boolean activityReached)
  {
    mActivityReached = activityReached;
  }

  public boolean isCustomNavigationPerformed()
  {
    return mCustomNavigationPerformed;
  }

  public void setCustomNavigationPerformed(boolean customNavigationPerformed)
  {
    mCustomNavigationPerformed = customNavigationPerformed;
  }

  public ModelExceptionHandler getModelExceptionHandler()
  {
    return mModelExceptionHandler;
  }

  public void setModelExceptionHandler(ModelExceptionHandler handler)
  {
    mModelExceptionHandler = handler;
  }

  private boolean mRoutingComplete;
  private ActivityId mCurrentActivity;
  private String mCurrentFromAction;
  private String mCurrentOutcome;
  private ActivityId mNextActivity;
  private boolean mActivityReached;
  private boolean mCustomNavigationPerformed;
  private transient ModelExceptionHandler mModelExceptionHandler;
  private static final long serialVersionUID = 1L;
}
