package oracle.adf.controller;

import oracle.adf.controller.savepoint.SavePointManager;
import oracle.adf.controller.security.ControllerSecurityManager;
import oracle.adfinternal.controller.application.ControllerContextImpl;

/**
 * Entry point to the controller's application-wide services.
 */
public abstract class ControllerContext
{
  protected ControllerContext()
  {
  }

  /**
   * @return the controller context of the application
   */
  public static ControllerContext getInstance()
  {
    return ControllerContextImpl.INSTANCE;
  }

  /**
   * @return the security checks made before task flows are entered
   */
  public abstract ControllerSecurityManager getSecurity();

  /**
   * @return the manager of the save points
   */
  public abstract SavePointManager getSavePointManager();
}
