/*
 * Stand-in for ADF Share's ADFSecurityRuntimeException
 * (oracle.adf.share.security.ADFSecurityRuntimeException): the unchecked base class of
 * security failures, such as the controller's AuthorizationException.
 */
package oracle.adf.share.security;

public class ADFSecurityRuntimeException extends RuntimeException
{
  public ADFSecurityRuntimeException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
