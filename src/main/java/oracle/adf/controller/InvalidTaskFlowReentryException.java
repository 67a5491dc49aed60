package oracle.adf.controller;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Thrown when a task flow that does not allow reentry is entered again, e.g. through the
 * browser's back button.
 */
public class InvalidTaskFlowReentryException extends ControllerException
{
  public InvalidTaskFlowReentryException(ExceptionKey key, Throwable cause, Object... args)
  {
    super(key, cause, args);
  }

  private static final long serialVersionUID = 1L;
}
