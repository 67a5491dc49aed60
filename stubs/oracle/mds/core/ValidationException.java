// Stand-in for Oracle MDS (oracle.mds.core.ValidationException): a document failed
// validation.
package oracle.mds.core;

public class ValidationException extends Exception
{
  public ValidationException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
