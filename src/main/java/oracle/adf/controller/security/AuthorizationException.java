package oracle.adf.controller.security;

import oracle.adf.share.security.ADFSecurityRuntimeException;

/**
 * Thrown when the current user lacks the permission needed to use a task flow or one of
 * its activities. It is unchecked; the control flow engine answers an unhandled one with
 * HTTP 401.
 */
public class AuthorizationException extends ADFSecurityRuntimeException
{
  /**
   * @param message the text of the failure, naming the user and the permission
   */
  public AuthorizationException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
