package oracle.adfinternal.controller.util.model;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Reports a failed model operation to the user: logs the exception and adds its message
 * as a global error message to the current FacesContext, where the page shows it (for
 * example with h:messages).
 */
final class ModelExceptionHandlerImpl
  implements ModelExceptionHandler
{
  public void handleException(Exception exception)
  {
    LOG.warning(exception);
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc != null)
    {
      fc.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, exception.getMessage(),
                                           null));
    }
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(ModelExceptionHandlerImpl.class);
}
