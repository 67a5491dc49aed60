package oracle.adf.controller.metadata.model;

/**
 * Marks an activity as a stop of the task flow's train; its display name labels the stop.
 */
public interface TrainStop extends UIInfo
{
}
