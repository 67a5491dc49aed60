package oracle.adfinternal.controller.security;

/**
 * The permission state that the controller hands to the security context at the start of
 * each request (SecurityContext.setPermissionState): it marks that permissions are being
 * checked on behalf of the ADF controller. It holds no data, so one instance serves all
 * requests.
 */
public final class AdfcPermissionStateImpl
{
  private AdfcPermissionStateImpl()
  {
  }

  /**
   * @return the controller's permission state
   */
  public static AdfcPermissionStateImpl getInstance()
  {
    return INSTANCE;
  }

  private static final AdfcPermissionStateImpl INSTANCE = new AdfcPermissionStateImpl();
}
