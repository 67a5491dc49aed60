package oracle.adfinternal.controller.metadata.provider;

import java.io.Serializable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.mds.core.MOKey;

/**
 * The keys of the metadata objects each document name resolved to, for the deprecated
 * {@link MdsMetadataResourceProvider}; kept in the session for change detection.
 */
class MOKeyCache implements Serializable
{
  MOKeyCache()
  {
  }

  /**
   * Records the keys of the metadata objects of a document name.
   */
  void putMOKeys(String documentName, Set<MOKey> keys)
  {
    mKeys.put(documentName,
              Collections.unmodifiableSet(new HashSet<MOKey>(keys)));
  }

  /**
   * Returns the recorded keys: document name to {@code Set<MOKey>}.
   */
  Map<String, Set<MOKey>> getMOKeys()
  {
    return Collections.unmodifiableMap(mKeys);
  }

  private final Map<String, Set<MOKey>> mKeys = new ConcurrentHashMap<String, Set<MOKey>>();
  private static final long serialVersionUID = 1L;
}
