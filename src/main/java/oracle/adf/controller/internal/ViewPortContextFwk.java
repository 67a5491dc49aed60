package oracle.adf.controller.internal;

import oracle.adf.controller.metadata.ActivityId;

/**
 * The framework's view of a view port: a browser window (root view port), a region or
 * a dialog, each running its own stack of task flows.
 */
public interface ViewPortContextFwk
{
  /**
   * @return the id of the view port, unique in the session
   */
  String getViewPortId();

  /**
   * @return the client id of the component that shows the view port (a region), or
   *         null for a window view port
   */
  String getClientId();

  /**
   * @return the view activity the view port shows, or null if none was reached
   */
  ActivityId getViewActivityId();

  /**
   * @return the view port that contains this one, or null for a root view port
   */
  ViewPortContextFwk getParentViewPort();

  /**
   * @return the JSF view id the view port shows, or null if there is none
   */
  String getViewId();
}
