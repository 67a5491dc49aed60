package oracle.adf.controller.internal.security;

import oracle.adf.controller.security.AuthorizationException;

/**
 * Thrown when a permission check fails for a user who has not logged in yet: the
 * controller answers it by starting a login, after which the request may be resumed.
 * The cause is the authorization failure that triggered it.
 */
public class AuthenticationRequiredException extends RuntimeException
{
  public AuthenticationRequiredException(AuthorizationException cause)
  {
    super(cause.getMessage(), cause);
  }

  private static final long serialVersionUID = 1L;
}
