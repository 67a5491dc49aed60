package oracle.adf.controller;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Base class of the exceptions that the controller throws. Its message is the text of its
 * {@link ExceptionKey} with the arguments filled in.
 */
public class ControllerException extends RuntimeException
{
  public ControllerException()
  {
    this(null, null, (Object[])null);
  }

  public ControllerException(Throwable cause)
  {
    this(null, cause, (Object[])null);
  }

  public ControllerException(ExceptionKey key)
  {
    this(key, null, (Object[])null);
  }

  public ControllerException(ExceptionKey key, Throwable cause)
  {
    this(key, cause, (Object[])null);
  }

  public ControllerException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(cause);
    mKey = key;
    mArgs = args;
  }

  public ExceptionKey getKey()
  {
    return mKey;
  }

  @Override
  public String getMessage()
  {
    if (mKey != null)
      return mKey.getMessage(mArgs);
    return (getCause() != null) ? getCause().toString() : null;
  }

  private final ExceptionKey mKey;
  private final Object[] mArgs;
  private static final long serialVersionUID = 1L;
}
