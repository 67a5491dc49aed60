package oracle.adfinternal.controller.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps its entries in access order and removes the least recently used
 * entry when an insertion makes it grow beyond its maximum size. Subclasses are told of
 * each removal through {@link #removalNotification(Map.Entry)}.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V>
{
  private static final long serialVersionUID = 1L;

  /**
   * @param maxSize the maximum number of entries, or -1 for no limit
   */
  public LRUMap(int maxSize)
  {
    super(16, 0.75f, true);
    mMaxSize = maxSize;
  }

  /**
   * Called when the eldest entry is about to be removed because the map has grown
   * beyond its maximum size. Does nothing by default.
   * @param eldest the entry being removed
   */
  protected void removalNotification(Map.Entry<K, V> eldest)
  {
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
  {
    if (mMaxSize != -1 && size() > mMaxSize)
    {
      removalNotification(eldest);
      return true;
    }
    return false;
  }

  private final int mMaxSize;
}
