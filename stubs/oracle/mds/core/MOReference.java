// Stand-in for Oracle MDS (oracle.mds.core.MOReference): a reference to the document of
// a name.
package oracle.mds.core;

public final class MOReference
{
  MOReference(String name)
  {
    mName = name;
  }

  String getName()
  {
    return mName;
  }

  private final String mName;
}
