package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.TrainStop;

/**
 * An activity that may be a stop of its task flow's train (view, task-flow-call).
 */
public class TrainStopContainerXmlImpl extends ActivityXmlImpl
{
  protected TrainStopContainerXmlImpl()
  {
    super();
  }

  /**
   * Returns the train stop of this activity, or null if it is no train stop.
   */
  public TrainStop getTrainStop()
  {
    return mTrainStop;
  }

  /**
   * Compares the fields common to activities and the train stop.
   */
  boolean equivalent(TrainStopContainerXmlImpl other)
  {
    return equivalentActivity(other) &&
      ((mTrainStop == null) ? (other.mTrainStop == null) :
       ((UIInfoXmlImpl)mTrainStop).equivalent((UIInfoXmlImpl)other.mTrainStop, false));
  }

  /**
   * Builds activities that may be train stops.
   */
  protected static class Builder extends ActivityXmlImpl.Builder
  {
    public TrainStopContainerXmlImpl.Builder trainStop(TrainStop trainStop)
    {
      mTrainStop = trainStop;
      return this;
    }

    @Override
    public TrainStopContainerXmlImpl build()
    {
      TrainStopContainerXmlImpl built = new TrainStopContainerXmlImpl();
      init(built);
      return built;
    }

    protected void init(TrainStopContainerXmlImpl built)
    {
      super.init(built);
      built.mTrainStop = mTrainStop;
    }

    private TrainStop mTrainStop;
  }

  private TrainStop mTrainStop;
}
