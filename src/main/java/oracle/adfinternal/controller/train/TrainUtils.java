package oracle.adfinternal.controller.train;

import javax.faces.context.ExternalContext;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;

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
   *         or null if that task flow is not a train or there is no current view port
   */
  public static TrainModel findCurrentTrainModel()
  {
    ExternalContext ec = JsfInterface.getInstance().getExternalContext();
    if (ec == null || !AdfcContext.isRequestInitialized(ec))
    {
      return null;
    }
    ViewPortContextImpl viewPort = AdfcContext.getCurrentInstance(ec).getCurrentViewPort();
    if (viewPort == null)
    {
      return null;
    }
    PageFlowStack stack = viewPort.getPageFlowStack();
    if (stack.size() == 0)
    {
      return null;
    }
    return stack.peek().getTrainModel();
  }

  /**
   * Marks an activity of the current train visited or not visited. Does nothing when the
   * activity is null or there is no current train.
   */
  public static void markVisited(ActivityId activityId, boolean visited)
  {
    if (activityId == null)
    {
      return;
    }
    TrainModel trainModel = findCurrentTrainModel();
    if (trainModel != null)
    {
      trainModel.markVisited(activityId, visited);
    }
  }
}
