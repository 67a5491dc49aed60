package demo;

import java.util.ArrayList;
import java.util.List;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.View;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.train.TrainUtils;

/**
 * Shows the train of the current task flow to a page, in place of the ADF Faces train
 * component: its stops in order, the current and the visited ones, and the outcome that
 * routes to a stop. A stop can be chosen when it was visited or follows the current one.
 */
public class TrainBean
{
  public List<Stop> getStops()
  {
    List<Stop> stops = new ArrayList<Stop>();
    TrainModel train = TrainUtils.findCurrentTrainModel();
    if (train != null)
    {
      int current = train.getTrainStops().indexOf(train.getCurrentTrainStop());
      for (int i = 0; i < train.getTrainStops().size(); i++)
        stops.add(new Stop(train, train.getTrainStops().get(i), i <= current + 1));
    }
    return stops;
  }

  public Stop getCurrent()
  {
    for (Stop stop: getStops())
      if (stop.isCurrent())
        return stop;
    return null;
  }

  public static class Stop
  {
    Stop(TrainModel train, ActivityId id, boolean next)
    {
      mTrain = train;
      mId = id;
      mNext = next;
    }

    public String getLabel()
    {
      View view = (View)MetadataService.getInstance().getActivity(mId).getMetadataObject();
      return view.getTrainStop().getDisplayName();
    }

    public boolean isCurrent()
    {
      return mId.equals(mTrain.getCurrentTrainStop());
    }

    public boolean isVisited()
    {
      return mTrain.isVisited(mId);
    }

    public boolean isEnabled()
    {
      return !isCurrent() && (isVisited() || mNext);
    }

    /**
     * @return the outcome that routes straight to this stop
     */
    public String go()
    {
      return "adf.activity:" + mId.getLocalActivityId();
    }

    private final TrainModel mTrain;
    private final ActivityId mId;
    private final boolean mNext;
  }
}
