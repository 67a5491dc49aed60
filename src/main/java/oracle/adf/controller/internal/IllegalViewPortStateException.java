package oracle.adf.controller.internal;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when a view port cannot be created or used in its current state.
 */
public class IllegalViewPortStateException extends ControllerException
{
  public IllegalViewPortStateException(ExceptionKey key)
  {
    super(key);
  }

  private static final long serialVersionUID = 1L;
}
