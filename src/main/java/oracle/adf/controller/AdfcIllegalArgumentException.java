package oracle.adf.controller;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when the controller is given an illegal argument.
 */
public class AdfcIllegalArgumentException extends ControllerException
{
  public AdfcIllegalArgumentException(ExceptionKey key)
  {
    super(key);
  }

  public AdfcIllegalArgumentException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(key, cause, args);
  }

  private static final long serialVersionUID = 1L;
}
