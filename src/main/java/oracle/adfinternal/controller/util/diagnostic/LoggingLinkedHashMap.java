package oracle.adfinternal.controller.util.diagnostic;

import java.util.LinkedHashMap;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * A LinkedHashMap that logs each entry put into it at FINEST.
 */
public class LoggingLinkedHashMap<K, V> extends LinkedHashMap<K, V>
{
  public LoggingLinkedHashMap(int initialCapacity)
  {
    super(initialCapacity);
  }

  @Override
  public V put(K key, V value)
  {
    if (LOG.isFinest())
      LOG.finest("put " + key + " = " + value);
    return super.put(key, value);
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(LoggingLinkedHashMap.class);
  private static final long serialVersionUID = 1L;
}
