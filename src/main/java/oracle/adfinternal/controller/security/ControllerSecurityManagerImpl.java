package oracle.adfinternal.controller.security;

import javax.servlet.ServletRequest;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Security;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.security.ControllerSecurityManager;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The controller's security manager. A task flow whose security element asks for the
 * transport guarantee "confidential" or "integral" may only be entered from a secure
 * (HTTPS) request.
 */
public final class ControllerSecurityManagerImpl implements ControllerSecurityManager
{
  /**
   * @throws ControllerException (TRANSPORT_NOT_SECURE) if the task flow needs a secure
   *         transport and the current request is not secure
   */
  public void enforceTransport(TaskFlowId taskFlowId)
  {
    if (taskFlowId == null)
    {
      return;
    }
    TaskFlowDefinition definition =
      MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);
    Security security = (definition == null) ? null : definition.getSecurity();
    String guarantee = (security == null) ? null : security.getTransportGuarantee();
    if (guarantee == null || NONE.equals(guarantee))
    {
      return;
    }

    if (!((ServletRequest)JsfInterface.getInstance().getExternalContext().getRequest()).isSecure())
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: task flow " + taskFlowId + " needs transport guarantee " + guarantee +
                 ", but the request is not secure");
      }
      throw new ControllerException(ExceptionKey.TRANSPORT_NOT_SECURE, null, taskFlowId,
                                    guarantee);
    }
  }

  /** The transport guarantee that asks for nothing. */
  private static final String NONE = "none";

  private static final ADFLogger LOG = LogUtils.createADFLogger(ControllerSecurityManagerImpl.class);
}
