/*
 * Holds one parsed map-entry: the key, plus the value and null-value flag kept by
 * CollectionEntryXmlImpl.
 */
package oracle.adfinternal.controller.metadata.model.beans.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.MapEntry;

import org.w3c.dom.Node;

/**
 * A map-entry element: a &lt;key&gt; and a &lt;value&gt; or &lt;null-value/&gt;. Immutable.
 */
public final class MapEntryXmlImpl extends CollectionEntryXmlImpl implements MapEntry
{
  MapEntryXmlImpl(ParsingContext pc, Node node, String key, String value, boolean nullValue)
  {
    super(pc, node, value, nullValue);
    mKey = key;
  }

  public String getKey()
  {
    return mKey;
  }

  boolean equivalent(MapEntryXmlImpl other)
  {
    // Compares the value and null flag first, then the key. parseMapEntries never creates an entry
    // with a null key, which the mKey.equals call relies on.
    return super.equivalent(other) && mKey.equals(other.mKey);
  }

  private final String mKey;
}
