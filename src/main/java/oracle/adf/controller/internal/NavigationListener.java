package oracle.adf.controller.internal;

import java.io.Serializable;

/**
 * Listens to the navigation events of a view port. Listeners are kept with the view
 * port in the HTTP session, so they must be serializable.
 */
public interface NavigationListener extends Serializable
{
  /**
   * Called once the view port has moved to another view activity.
   */
  void notify(NavigationEvent event);
}
