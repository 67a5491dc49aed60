package oracle.adfinternal.controller.savepoint;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when a save point cannot be created, stored, read or removed.
 */
public class SavePointException extends ControllerException
{
  public SavePointException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(key, cause, args);
  }

  private static final long serialVersionUID = 1L;
}
