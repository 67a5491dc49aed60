package oracle.adfinternal.controller.activity;

import oracle.adf.controller.metadata.model.Activity;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.TimedEvent;

/**
 * The runtime logic of one activity type. Implementations are stateless and
 * shared by all requests.
 */
public interface ActivityLogic
{
  /**
   * Executes an activity and records in the routing state where routing goes
   * next: routing complete, a next activity, or a new outcome.
   * @param adfcContext the current context
   * @param routingState the routing state of the current routing run
   * @param metadata the activity's metadata object (Activity.getMetadataObject())
   */
  void execute(AdfcContext adfcContext, RoutingState routingState, Object metadata);

  /**
   * @return true if the pre-navigate event must be published before this
   *         activity executes
   */
  boolean canPublishPreNavigateEvent();

  /**
   * Creates the event that times the execution of an activity.
   * @return the event, never null
   */
  TimedEvent createTimedEvent(Activity activity, Object metadata);
}
