package oracle.adfinternal.controller.metadata.model.beans.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;

import org.w3c.dom.Node;

/**
 * A map-entry element: a &lt;key&gt; and a &lt;value&gt; or &lt;null-value/&gt;. Immutable.
 */
public final class MapEntryXmlImpl implements MapEntry
{
  /**
   * @param pc the parsing context; the node is kept only for mutable documents
   * @param node the map-entry element
   * @param key the key
   * @param value the value, null for a null value
   * @param nullValue whether the entry has a null-value
   */
  MapEntryXmlImpl(ParsingContext pc, Node node, String key, String value, boolean nullValue)
  {
    mNode = pc.isMutable() ? node : null;
    mIdAttribute = XmlUtil.getAttributeText(node, "id");
    mKey = key;
    mValue = value;
    mNullValue = nullValue;
  }

  public Node getNode()
  {
    return mNode;
  }

  public String getIdAttribute()
  {
    return mIdAttribute;
  }

  public String getKey()
  {
    return mKey;
  }

  public String getValue()
  {
    return mValue;
  }

  public boolean isNullValue()
  {
    return mNullValue;
  }

  boolean equivalent(MapEntryXmlImpl other)
  {
    if (this == other)
    {
      return true;
    }
    if (other == null)
    {
      return false;
    }
    return (mNullValue == other.mNullValue) && mKey.equals(other.mKey) &&
      ((mValue == null) ? other.mValue == null : mValue.equals(other.mValue));
  }

  private final Node mNode;
  private final String mIdAttribute;
  private final String mKey;
  private final String mValue;
  private final boolean mNullValue;
}
