package oracle.adfinternal.controller.util;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.UrlInvokeType;
import oracle.adf.controller.metadata.model.Visibility;
import oracle.adf.share.logging.ADFLogger;

/**
 * Security helpers of the controller.
 */
public final class SecurityUtils
{
  private SecurityUtils()
  {
  }

  /**
   * Tells whether a task flow may be invoked directly from a URL. It may only when its
   * definition says so with {@code <visibility><url-invoke-allowed/></visibility>};
   * a definition that says nothing (calculated), or {@code <url-invoke-disallowed/>},
   * refuses. A task flow that does not exist is left to the invocation, which reports it.
   * @param taskFlowId the task flow to invoke
   * @return false if the task flow exists and does not allow URL invocation
   */
  public static boolean invokeURLAllowed(TaskFlowId taskFlowId)
  {
    boolean allowed = false;
    if (taskFlowId != null)
    {
      TaskFlowDefinition definition =
        MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);
      // a task flow that does not exist is not refused here: invoking it reports that
      Visibility visibility = (definition == null) ? null : definition.getVisibility();
      allowed = (definition == null) || ((visibility != null) &&
        (visibility.invokeUrlAllowed() == UrlInvokeType.URL_INVOKE_ALLOWED));
    }

    if (!allowed && LOG.isFine())
    {
      LOG.fine("ADFc: task flow " + taskFlowId + " may not be invoked from a URL");
    }
    return allowed;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(SecurityUtils.class);
}
