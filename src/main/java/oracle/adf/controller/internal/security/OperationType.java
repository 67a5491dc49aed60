package oracle.adf.controller.internal.security;

/**
 * The operations whose permission the controller checks, each with the action name of the
 * matching {@link oracle.adf.controller.security.TaskFlowPermission}.
 */
public enum OperationType
{
  VIEW("view");

  private OperationType(String action)
  {
    mAction = action;
  }

  /**
   * @return the permission action of this operation
   */
  public String getAction()
  {
    return mAction;
  }

  private final String mAction;
}
