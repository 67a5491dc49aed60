package oracle.adfinternal.controller.metadata.model.beans.xml;

import java.util.Objects;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;

import org.w3c.dom.Node;

/**
 * An entry of a list-entries element: a &lt;value&gt; or a &lt;null-value/&gt;. Immutable.
 */
public class CollectionEntryXmlImpl implements CollectionEntry
{
  /**
   * @param pc the parsing context; the node is kept only for mutable documents
   * @param node the element of the entry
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
    return (mNullValue == other.mNullValue) && Objects.equals(mValue, other.mValue);
  }

  private final Node mNode;
  private final String mIdAttribute;
  private final String mValue;
  private final boolean mNullValue;
}
