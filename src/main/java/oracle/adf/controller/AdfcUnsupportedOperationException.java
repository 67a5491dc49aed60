package oracle.adf.controller;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when an operation is not supported where it is asked for.
 */
public class AdfcUnsupportedOperationException extends ControllerException
{
  public AdfcUnsupportedOperationException(ExceptionKey key)
  {
    super(key);
  }

  public AdfcUnsupportedOperationException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(key, cause, args);
  }

  private static final long serialVersionUID = 1L;
}
