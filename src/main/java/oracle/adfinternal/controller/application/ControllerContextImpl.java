package oracle.adfinternal.controller.application;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.savepoint.SavePointManager;
import oracle.adf.controller.security.ControllerSecurityManager;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.security.ControllerSecurityManagerImpl;

/**
 * The controller context of the application: it gives the shared security manager and
 * save point manager.
 */
public final class ControllerContextImpl extends ControllerContext
{
  /** The single instance, returned by {@link ControllerContext#getInstance()}. */
  public static final ControllerContextImpl INSTANCE = new ControllerContextImpl();

  private ControllerContextImpl()
  {
  }

  @Override
  public ControllerSecurityManager getSecurity()
  {
    return mSecurity;
  }

  @Override
  public SavePointManager getSavePointManager()
  {
    return SavePointManagerImpl.getInstance();
  }

  private final ControllerSecurityManager mSecurity = new ControllerSecurityManagerImpl();
}
