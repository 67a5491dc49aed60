package oracle.adf.controller.metadata.model;

import oracle.adf.controller.metadata.ActivityId;

/**
 * An activity of a task flow.
 */
public interface Activity extends UIInfo
{
  /**
   * Returns the id of this activity.
   */
  public ActivityId getId();

  /**
   * Returns the activity type, the name of its XML element: "view", "url-view",
   * "task-flow-call", "task-flow-return" or "save-point-restore".
   */
  public String getType();

  /**
   * Returns the type-specific metadata of this activity: a {@link View}, {@link UrlView},
   * {@link TaskFlowCall}, {@link TaskFlowReturn} or {@link SavePointRestore}.
   */
  public Object getMetadataObject();
}
