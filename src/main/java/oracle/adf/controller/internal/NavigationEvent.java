package oracle.adf.controller.internal;

import oracle.adf.controller.metadata.ActivityId;

/**
 * Tells that a view port moved from one view activity to another.
 */
public interface NavigationEvent
{
  /**
   * @return the view activity shown before, or null
   */
  ActivityId getPreviousViewActivityId();

  /**
   * @return the view activity shown now, or null
   */
  ActivityId getNewViewActivityId();
}
