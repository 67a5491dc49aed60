package oracle.adfinternal.controller.util.diagnostic;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * A map that logs each entry put into it at FINEST, to trace how metadata is merged.
 */
public class LoggingHashMap<K, V> extends LinkedHashMap<K, V>
{
  public LoggingHashMap()
  {
  }

  public LoggingHashMap(int initialCapacity)
  {
    super(initialCapacity);
  }

  public LoggingHashMap(Map<? extends K, ? extends V> map)
  {
    super(map);
  }

  @Override
  public V put(K key, V value)
  {
    if (LOG.isFinest())
      LOG.finest("put " + key + " = " + value);
    return super.put(key, value);
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(LoggingHashMap.class);
  private static final long serialVersionUID = 1L;
}
