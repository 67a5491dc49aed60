package oracle.adfinternal.controller.util.diagnostic;

/**
 * A {@link LoggingHashMap} created with an initial capacity.
 */
public class LoggingLinkedHashMap<K, V> extends LoggingHashMap<K, V>
{
  public LoggingLinkedHashMap(int initialCapacity)
  {
    super(initialCapacity);
  }

  private static final long serialVersionUID = 1L;
}
