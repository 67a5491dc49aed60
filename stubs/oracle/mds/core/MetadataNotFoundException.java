// Stand-in for Oracle MDS (oracle.mds.core.MetadataNotFoundException): no document exists
// for a name.
package oracle.mds.core;

public class MetadataNotFoundException extends Exception
{
  public MetadataNotFoundException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
