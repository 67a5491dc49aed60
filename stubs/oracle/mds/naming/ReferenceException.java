// Stand-in for Oracle MDS (oracle.mds.naming.ReferenceException): a document name is
// invalid or its document cannot be read.
package oracle.mds.naming;

public class ReferenceException extends Exception
{
  public ReferenceException(String message, Throwable cause)
  {
    super(message, cause);
  }

  private static final long serialVersionUID = 1L;
}
