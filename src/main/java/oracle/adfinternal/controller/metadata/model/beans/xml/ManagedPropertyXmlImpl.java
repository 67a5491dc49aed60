/*
 * Turns a managed-property element into a ManagedPropertyXmlImpl. parse requires a property name
 * and uses getPropertyType to decide whether the property holds a single value, a null value, list
 * entries or map entries. It reads the value text only in the single-value case and builds the
 * object through the nested Builder. changePropertyToType also uses getPropertyType, on
 * managed-property or managed-bean elements, and equivalent lets ManagedBeanXmlImpl compare parsed
 * properties.
 */
package oracle.adfinternal.controller.metadata.model.beans.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.model.beans.ManagedPropertyType;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.UIInfoXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of a managed-property:
 * <pre>
 * &lt;managed-property&gt;
 *   &lt;property-name&gt;items&lt;/property-name&gt;
 *   &lt;value&gt;..&lt;/value&gt; | &lt;null-value/&gt; | &lt;list-entries&gt;..&lt;/list-entries&gt; | &lt;map-entries&gt;..&lt;/map-entries&gt;
 * &lt;/managed-property&gt;
 * </pre>
 */
public class ManagedPropertyXmlImpl extends EntriesHolderXmlImpl implements ManagedProperty
{
  protected ManagedPropertyXmlImpl()
  {
    super();
  }

  public String getName()
  {
    return mName;
  }

  public ManagedPropertyType getType()
  {
    return mType;
  }

  public String getValue()
  {
    return mValue;
  }

  /**
   * Parses a managed-property element.
   * @return the property, or null if it has no name
   */
  public static ManagedPropertyXmlImpl parse(ParsingContext pc, Node node)
  {
    String name =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "property-name"));
    if (name == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "managed-property", "property-name"));
      return null;
    }

    // A property with no value child of any kind is kept with a warning and treated as a null
    // value rather than dropped.
    ManagedPropertyType type = getPropertyType(node);
    if (type == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "managed-property " + name, "value"));
      type = ManagedPropertyType.NULL_VALUE;
    }
    String value = null;
    // Only a VALUE property carries text. An empty value element still gives null here while the
    // type stays VALUE.
    if (type == ManagedPropertyType.VALUE)
    {
      value = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "value"));
    }

    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    Builder builder = new Builder().name(name).type(type).value(value);
    // Entries are parsed whatever type was found above.
    builder.entries(EntriesHolderXmlImpl.parse(pc, node));
    builder.uiInfo(uiInfo).parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  /**
   * Tells whether a managed-property (or managed-bean) element may hold the given kind of
   * value: it holds no value yet or one of that kind. Content of another kind is kept
   * (no caller forces a change).
   */
  public static boolean changePropertyToType(Node node, ManagedPropertyType type, boolean force)
  {
    // For example, an element holding list-entries asked about MAP returns false, while one with
    // no value child returns true for any type.
    ManagedPropertyType current = getPropertyType(node);
    return (current == null) || (current == type);
  }

  /**
   * Returns the kind of value an element holds, or null if it holds none.
   */
  static ManagedPropertyType getPropertyType(Node node)
  {
    // The checks run in a fixed order, so an element with both a value and a map-entries child is
    // reported as VALUE.
    if (XmlUtil.getChildByName(node, "value") != null)
    {
      return ManagedPropertyType.VALUE;
    }
    if (XmlUtil.getChildByName(node, "null-value") != null)
    {
      return ManagedPropertyType.NULL_VALUE;
    }
    if (XmlUtil.getChildByName(node, "list-entries") != null)
    {
      return ManagedPropertyType.LIST;
    }
    if (XmlUtil.getChildByName(node, "map-entries") != null)
    {
      return ManagedPropertyType.MAP;
    }
    return null;
  }

  boolean equivalent(ManagedPropertyXmlImpl other)
  {
    // The parent comparison of entries and descriptive information runs only if name, type and
    // value already match.
    return equals(mName, other.mName) && (mType == other.mType) && equals(mValue, other.mValue) &&
      super.equivalent((EntriesHolderXmlImpl)other);
  }

  /**
   * Builds managed properties.
   */
  protected static class Builder extends EntriesHolderXmlImpl.Builder
  {
    public ManagedPropertyXmlImpl.Builder name(String name)
    {
      mName = name;
      return this;
    }

    public ManagedPropertyXmlImpl.Builder type(ManagedPropertyType type)
    {
      mType = type;
      return this;
    }

    public ManagedPropertyXmlImpl.Builder value(String value)
    {
      mValue = value;
      return this;
    }

    @Override
    public ManagedPropertyXmlImpl build()
    {
      ManagedPropertyXmlImpl built = new ManagedPropertyXmlImpl();
      init(built);
      return built;
    }

    protected void init(ManagedPropertyXmlImpl built)
    {
      // The parent init runs first, so the parent fields are set before the property fields.
      super.init(built);
      built.mName = mName;
      built.mType = mType;
      built.mValue = mValue;
    }

    private String mName;
    private ManagedPropertyType mType;
    private String mValue;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(ManagedPropertyXmlImpl.class);

  private String mName;
  private ManagedPropertyType mType;
  private String mValue;
}
