// Stand-in for Oracle MDS (oracle.mds.exception.UnsupportedUpdateException): a document
// cannot be opened for update.
package oracle.mds.exception;

public class UnsupportedUpdateException extends Exception
{
  public UnsupportedUpdateException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
