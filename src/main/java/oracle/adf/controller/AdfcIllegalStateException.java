package oracle.adf.controller;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when the controller is in a state that does not allow the operation.
 */
public class AdfcIllegalStateException extends ControllerException
{
  public AdfcIllegalStateException(ExceptionKey key)
  {
    super(key);
  }

  public AdfcIllegalStateException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(key, cause, args);
  }

  private static final long serialVersionUID = 1L;
}
