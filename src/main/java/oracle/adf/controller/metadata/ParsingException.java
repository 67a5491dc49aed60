package oracle.adf.controller.metadata;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when a metadata document cannot be parsed into a valid model.
 */
public class ParsingException extends ControllerException
{
  /**
   * @param key the message key
   * @param cause the cause, or null
   * @param args the message arguments
   */
  public ParsingException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(key, cause, args);
  }

  private static final long serialVersionUID = 1L;
}
