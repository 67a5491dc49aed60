package oracle.adfinternal.controller.train;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStack;

/**
 * Helpers for the train of the current task flow.
 */
public final class TrainUtils
{
  private TrainUtils()
  {
  }

  /**
   * @return the train of the task flow on top of the current view port's page flow stack,
   *         or null if that task flow is not a train
   */
  public static TrainModel findCurrentTrainModel()
  {
    PageFlowStack stack = AdfcContext.getCurrentInstance().getCurrentViewPort().getPageFlowStack();
    if (stack.size() == 0)
    {
      return null;
    }
    return stack.peek().getTrainModel();
  }

  /**
   * Marks an activity of the current train visited or not visited. Does nothing when there
   * is no current train.
   */
  public static void markVisited(ActivityId activityId, boolean visited)
  {
    TrainModel trainModel = findCurrentTrainModel();
    if (trainModel != null)
    {
      trainModel.markVisited(activityId, visited);
    }
  }
}
