package oracle.adfinternal.controller.metadata.model.beans.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;

import org.w3c.dom.Node;

/**
 * An entry of a list-entries element: a &lt;value&gt; or a &lt;null-value/&gt;. Immutable.
 */
public final class CollectionEntryXmlImpl implements CollectionEntry
{
  /**
   * @param pc the parsing context; the node is kept only for mutable documents
   * @param node the value or null-value element
   * @param value the value, null for a null value
   * @param nullValue whether the entry is a null-value
   */
  CollectionEntryXmlImpl(ParsingContext pc, Node node, String value, boolean nullValue)
  {
    mNode = pc.isMutable() ? node : null;
    mIdAttribute = XmlUtil.getAttributeText(node, "id");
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

  public String getValue()
  {
    return mValue;
  }

  public boolean isNullValue()
  {
    return mNullValue;
  }

  boolean equivalent(CollectionEntryXmlImpl other)
  {
    if (this == other)
    {
      return true;
    }
    if (other == null)
    {
      return false;
    }
    return (mNullValue == other.mNullValue) &&
      ((mValue == null) ? other.mValue == null : mValue.equals(other.mValue));
  }

  private final Node mNode;
  private final String mIdAttribute;
  private final String mValue;
  private final boolean mNullValue;
}
