package oracle.adfinternal.controller.train;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.adf.controller.TaskFlowId;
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
   * @param parent the train of the calling task flow, or null
   */
  public TrainModel(TaskFlowDefinition taskFlowDefinition, TrainModel parent)
  {
    mTaskFlowId = taskFlowDefinition.getTaskFlowId();
    mParent = parent;
    mTrainStops = Collections.unmodifiableList(findTrainStops(taskFlowDefinition));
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
   * @return the stops of the train in document order
   */
  public List<ActivityId> getTrainStops()
  {
    return mTrainStops;
  }

  @Override
  public String toString()
  {
    return "TrainModel[" + mTaskFlowId + ", stops=" + mTrainStops + ", current=" +
      mCurrentTrainStop + ", visited=" + mVisited + ", nested=" + (mParent != null) + "]";
  }

  /**
   * Collects the view and task-flow-call activities that have a train-stop, in the order
   * of the definition's activities (the metadata keeps them in document order).
   */
  private static List<ActivityId> findTrainStops(TaskFlowDefinition taskFlowDefinition)
  {
    List<ActivityId> result = new ArrayList<ActivityId>();
    for (Activity activity : taskFlowDefinition.getActivities().values())
    {
      if (isTrainStop(activity))
      {
        result.add(activity.getId());
      }
    }
    return result;
  }

  private static boolean isTrainStop(Activity activity)
  {
    Object metadata = activity.getMetadataObject();
    if ("view".equals(activity.getType()) && metadata instanceof View)
    {
      return ((View)metadata).getTrainStop() != null;
    }
    if ("task-flow-call".equals(activity.getType()) && metadata instanceof TaskFlowCall)
    {
      return ((TaskFlowCall)metadata).getTrainStop() != null;
    }
    return false;
  }

  private final TaskFlowId mTaskFlowId;
  private final TrainModel mParent;
  private final List<ActivityId> mTrainStops;
  private final Set<ActivityId> mVisited = new HashSet<ActivityId>();
  private ActivityId mCurrentTrainStop;
  private static final long serialVersionUID = 1L;
}
