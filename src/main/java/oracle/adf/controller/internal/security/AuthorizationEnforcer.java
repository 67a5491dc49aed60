package oracle.adf.controller.internal.security;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.security.AuthorizationException;
import oracle.adf.controller.security.TaskFlowPermission;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.security.SecurityContext;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Checks the current user's {@link TaskFlowPermission}s. Nothing is checked while
 * authorization is disabled in the security context, nor for the unbounded task flow.
 * A refused permission raises {@link AuthenticationRequiredException} when the user has
 * not logged in yet, and {@link AuthorizationException} otherwise.
 */
public final class AuthorizationEnforcer
{
  private AuthorizationEnforcer()
  {
  }

  /**
   * Checks that the current user may view (enter) the task flow.
   * @param taskFlowId the task flow; null (the unbounded task flow) is always allowed
   */
  public static void checkRead(TaskFlowId taskFlowId)
  {
    if (taskFlowId != null)
    {
      checkTaskFlowPermission(taskFlowId, OperationType.VIEW);
    }
  }

  /**
   * Checks that the current user may perform the operation on the activity, that is,
   * holds the permission of the activity's task flow for that operation.
   * @param activityId the activity; activities of the unbounded task flow are always allowed
   * @param operation the operation
   */
  public static void checkPermission(ActivityId activityId, OperationType operation)
  {
    if (activityId != null && activityId.getTaskFlowId() != null)
    {
      checkTaskFlowPermission(activityId.getTaskFlowId(), operation);
    }
  }

  private static void checkTaskFlowPermission(TaskFlowId taskFlowId, OperationType operation)
  {
    SecurityContext securityContext = ADFContext.findCurrent().getSecurityContext();
    if (!securityContext.isAuthorizationEnabled())
    {
      return;
    }

    TaskFlowPermission permission =
      new TaskFlowPermission(taskFlowId.toString(), operation.getAction());
    if (securityContext.hasPermission(permission))
    {
      return;
    }

    String userName = securityContext.getUserName();
    if (LOG.isFine())
    {
      LOG.fine("ADFc: user " + userName + " lacks permission " + permission);
    }
    AuthorizationException exception = new AuthorizationException(
      ExceptionKey.TASKFLOW_PERMISSION_DENIED.getMessage(
        new Object[] { userName, operation.getAction(), taskFlowId }));
    if (!securityContext.isAuthenticated())
    {
      throw new AuthenticationRequiredException(exception);
    }
    throw exception;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AuthorizationEnforcer.class);
}
