package oracle.adf.controller.activity;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when no activity logic is registered for an activity type.
 */
public class UnknownActivityTypeException extends ActivityLogicException
{
  public UnknownActivityTypeException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(key, cause, args);
  }

  private static final long serialVersionUID = 1L;
}
