// Stand-in for Oracle MDS (oracle.mds.persistence.PDocument): the stored document of a
// metadata object part.
package oracle.mds.persistence;

public final class PDocument
{
  public PDocument(String documentLocation)
  {
    mDocumentLocation = documentLocation;
  }

  /**
   * Returns where the document is stored (its URL).
   */
  public String getDocumentLocation()
  {
    return mDocumentLocation;
  }

  private final String mDocumentLocation;
}
