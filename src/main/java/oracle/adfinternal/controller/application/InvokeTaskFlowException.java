package oracle.adfinternal.controller.application;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when a request to run a task flow from a URL does not name the task flow
 * (no adf.tfId or no adf.tfDoc parameter).
 */
public class InvokeTaskFlowException extends ControllerException
{
  public InvokeTaskFlowException(ExceptionKey key)
  {
    super(key);
  }

  private static final long serialVersionUID = 1L;
}
