/*
 * Stand-in for ADF Faces' DirtyPageHandler (oracle.adf.view.rich.context.DirtyPageHandler),
 * of which the controller uses only the nested DirtyPageContext: a view layer that can ask
 * the user to confirm leaving a page with unsaved changes puts one in the request map under
 * "oracle.adf.controller.dirtyContext". Plain JSF has none, so no confirmation is asked.
 */
package oracle.adf.view.rich.context;

public final class DirtyPageHandler
{
  private DirtyPageHandler()
  {
  }

  /**
   * Asks the user to confirm a navigation away from dirty data.
   */
  public interface DirtyPageContext
  {
    /**
     * @param token identifies the cancelled navigation, to resume it once confirmed
     */
    void confirmNavigation(String token);
  }
}
