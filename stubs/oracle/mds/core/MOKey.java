// Stand-in for Oracle MDS (oracle.mds.core.MOKey): identifies the version of a document
// that was loaded: its URL and its last-modified time at load.
package oracle.mds.core;

import java.io.Serializable;

public final class MOKey implements Serializable
{
  MOKey(String url, long lastModified)
  {
    mUrl = url;
    mLastModified = lastModified;
  }

  String getUrl()
  {
    return mUrl;
  }

  long getLastModified()
  {
    return mLastModified;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof MOKey))
    {
      return false;
    }
    MOKey other = (MOKey)o;
    return mUrl.equals(other.mUrl) && (mLastModified == other.mLastModified);
  }

  @Override
  public int hashCode()
  {
    return 31 * mUrl.hashCode() + Long.hashCode(mLastModified);
  }

  private final String mUrl;
  private final long mLastModified;
  private static final long serialVersionUID = 1L;
}
