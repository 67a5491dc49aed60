// Stand-in for Oracle MDS (oracle.mds.core.MOResolver): finds the metadata objects of a
// document name.
package oracle.mds.core;

import java.util.Collection;

import oracle.mds.naming.ReferenceException;

public final class MOResolver
{
  private MOResolver()
  {
  }

  /**
   * Returns the metadata objects of a document name: one for a web application document,
   * one per class path entry for a class path document.
   * @throws MetadataNotFoundException if no document has the name
   * @throws ReferenceException if the name is invalid or a document cannot be read
   */
  public static Collection<MetadataObject> getMetadataObjects(String name, MDSSession session)
    throws MetadataNotFoundException, ReferenceException
  {
    return session.getMetadataObjects(name);
  }
}
