package oracle.adfinternal.controller.metadata.provider.mds;

import java.io.Serializable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.mds.core.MOKey;

/**
 * The keys of the metadata objects each document name resolved to when it was loaded, kept
 * in the session so that a later request can tell whether a document has changed.
 */
public class MOKeyCache implements Serializable
{
  /**
   * Records the keys of the metadata objects of a document name.
   */
  public void putMOKeys(String documentName, Set<MOKey> keys)
  {
    mKeys.put(documentName, keys);
  }

  /**
   * Returns the recorded keys: document name to {@code Set<MOKey>}.
   */
  public Map<String, Set<MOKey>> getMOKeys()
  {
    return mKeys;
  }

  private final Map<String, Set<MOKey>> mKeys = new ConcurrentHashMap<String, Set<MOKey>>();
  private static final long serialVersionUID = 1L;
}
