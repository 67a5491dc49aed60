package oracle.adfinternal.controller.activity;

import java.io.Serializable;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.util.model.ModelExceptionHandler;

/**
 * The state of one routing run of the control flow engine. The engine and the
 * activity logics share it: after an activity has executed, the engine looks at
 * {@link #getRoutingComplete()}, then at {@link #getNextActivity()}, then at the
 * current outcome, which it resolves from {@link #getCurrentActivity()}.
 * <p>
 * It is kept in the session while a navigation waits for authentication, hence
 * Serializable.
 */
public interface RoutingState extends Serializable
{
  /** @return true once routing must stop */
  boolean getRoutingComplete();

  void setRoutingComplete(boolean routingComplete);

  /** @return the activity routed from, the last activity reached */
  ActivityId getCurrentActivity();

  void setCurrentActivity(ActivityId currentActivity);

  /** @return the from-action used to select the next control flow case */
  String getCurrentFromAction();

  void setCurrentFromAction(String fromAction);

  /** @return the outcome used to select the next control flow case */
  String getCurrentOutcome();

  void setCurrentOutcome(String outcome);

  /** @return the activity to route to next, ahead of any outcome; null if none */
  ActivityId getNextActivity();

  void setNextActivity(ActivityId nextActivity);

  /** @return true if an activity was reached during this routing run */
  boolean getActivityReached();

  void setActivityReached(boolean activityReached);

  /** @return true if the custom navigation handler chose the next activity */
  boolean isCustomNavigationPerformed();

  void setCustomNavigationPerformed(boolean customNavigationPerformed);

  /** @return the model exception handler of the activity being executed */
  ModelExceptionHandler getModelExceptionHandler();

  void setModelExceptionHandler(ModelExceptionHandler handler);
}
