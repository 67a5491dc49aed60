package oracle.adf.controller.internal;

import javax.faces.context.FacesContext;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;

/**
 * An application hook into the controller's routing (not a JSF
 * NavigationHandler). At every routing step the control flow engine asks it
 * first where an outcome leads; when it names an activity, its control flow
 * rules are bypassed.
 * <p>
 * The engine finds it in the application scope under this class's name, or
 * else as the first service declared in
 * <code>META-INF/services/oracle.adf.controller.internal.AdfcNavigationHandler</code>.
 */
public abstract class AdfcNavigationHandler
{
  protected AdfcNavigationHandler()
  {
  }

  /**
   * @param context the current FacesContext
   * @param fromAction the from-action of the navigation, may be null
   * @param outcome the outcome of the navigation, may be null
   * @return the activity to route to, or null to let the controller route
   */
  public abstract ActivityId handleNavigation(FacesContext context, String fromAction,
                                              String outcome);

  /**
   * Gives the activity for an id that this handler returned and that the
   * task flow metadata does not define.
   * @return the activity, or null if unknown
   */
  public abstract Activity getActivity(FacesContext context, ActivityId activityId);
}
