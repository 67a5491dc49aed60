/*
 * Passes an ExceptionKey, an optional cause and optional message arguments up to
 * ControllerException, which builds the message from the key's text with those arguments.
 */
package oracle.adf.controller.activity;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when an activity fails to run.
 */
public class ActivityLogicException extends ControllerException
{
  public ActivityLogicException(ExceptionKey key)
  {
    super(key);
  }

  /**
   * No message arguments reach the key here: ControllerException stores a null argument array.
   */
  public ActivityLogicException(ExceptionKey key, Throwable cause)
  {
    super(key, cause);
  }

  public ActivityLogicException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(key, cause, args);
  }

  private static final long serialVersionUID = 1L;
}
