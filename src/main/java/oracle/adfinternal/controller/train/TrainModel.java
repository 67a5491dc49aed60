package oracle.adfinternal.controller.train;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.View;

/**
 * The train of a task flow marked as a train: its stops, the current stop and the stops
 * visited so far. The stops are the view and task-flow-call activities of the definition
 * that have a train-stop, in document order. One model lives in each page flow stack
 * entry of a train task flow.
 */
public class TrainModel implements Serializable
{
  /**
   * @param taskFlowDefinition the train task flow
   * @param parent the train of the calling task flow, or null; a train does not depend on it
   */
  public TrainModel(TaskFlowDefinition taskFlowDefinition, TrainModel parent)
  {
    for (Activity activity : taskFlowDefinition.getActivities().values())
    {
      Object metadata = activity.getMetadataObject();
      if ((metadata instanceof View && ((View)metadata).getTrainStop() != null) ||
          (metadata instanceof TaskFlowCall && ((TaskFlowCall)metadata).getTrainStop() != null))
      {
        mTrainStops.add(activity.getId());
      }
    }
  }

  /**
   * Starts the train afresh when its task flow is entered: there is no current stop and
   * no stop has been visited.
   */
  public void initialize()
  {
    mCurrentTrainStop = null;
    mVisited.clear();
  }

  /**
   * Makes the activity the current stop and marks it visited. Activities that are not
   * stops of this train are ignored.
   * @param activityId the activity reached
   */
  public void setCurrentTrainStop(ActivityId activityId)
  {
    if (mTrainStops.contains(activityId))
    {
      mCurrentTrainStop = activityId;
      mVisited.add(activityId);
    }
  }

  /**
   * @return the current stop, or null if no stop has been reached
   */
  public ActivityId getCurrentTrainStop()
  {
    return mCurrentTrainStop;
  }

  /**
   * Marks a stop visited or not visited. Activities that are not stops of this train are
   * ignored.
   */
  public void markVisited(ActivityId activityId, boolean visited)
  {
    if (mTrainStops.contains(activityId))
    {
      if (visited)
      {
        mVisited.add(activityId);
      }
      else
      {
        mVisited.remove(activityId);
      }
    }
  }

  /**
   * @return true if the stop has been visited
   */
  public boolean isVisited(ActivityId activityId)
  {
    return mVisited.contains(activityId);
  }

  /**
   * @return the stops of the train in document order (the order the metadata keeps the
   *         activities in)
   */
  public List<ActivityId> getTrainStops()
  {
    return mTrainStops;
  }

  private final List<ActivityId> mTrainStops = new ArrayList<ActivityId>();
  private final Set<ActivityId> mVisited = new HashSet<ActivityId>();
  private ActivityId mCurrentTrainStop;
  private static final long serialVersionUID = 1L;
}
