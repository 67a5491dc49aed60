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
 *   &lt;property-class&gt;java.util.List&lt;/property-class&gt;   (optional)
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

    ManagedPropertyType type = getPropertyType(node);
    if (type == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "managed-property " + name, "value"));
      type = ManagedPropertyType.NULL_VALUE;
    }
    String value = null;
    if (type == ManagedPropertyType.VALUE)
    {
      value = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "value"));
    }

    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    Builder builder = new Builder().name(name).type(type).value(value);
    builder.entries(EntriesHolderXmlImpl.parse(pc, node));
    builder.uiInfo(uiInfo).parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  /**
   * Makes a managed-property (or managed-bean) element hold the given kind of value. If it
   * already holds another kind (value, null-value, list-entries or map-entries), that
   * content is removed when forced; otherwise the change fails.
   * @param node the managed-property or managed-bean element
   * @param type the kind of value the element is to hold
   * @param force whether content of another kind is removed
   * @return true if the element may now hold the given kind
   */
  public static boolean changePropertyToType(Node node, ManagedPropertyType type, boolean force)
  {
    if ((node == null) || (type == null))
    {
      return false;
    }
    ManagedPropertyType current = getPropertyType(node);
    if ((current == null) || (current == type))
    {
      return true;
    }
    if (!force)
    {
      return false;
    }
    for (ManagedPropertyType other : ManagedPropertyType.values())
    {
      if (other != type)
      {
        while (XmlUtil.getChildByName(node, getElementName(other)) != null)
        {
          if (!XmlUtil.removeNode(node, getElementName(other)))
          {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns the kind of value an element holds, or null if it holds none.
   */
  static ManagedPropertyType getPropertyType(Node node)
  {
    for (ManagedPropertyType type : ManagedPropertyType.values())
    {
      if (XmlUtil.getChildByName(node, getElementName(type)) != null)
      {
        return type;
      }
    }
    return null;
  }

  private static String getElementName(ManagedPropertyType type)
  {
    switch (type)
    {
      case VALUE:
        return "value";
      case NULL_VALUE:
        return "null-value";
      case LIST:
        return "list-entries";
      default:
        return "map-entries";
    }
  }

  boolean equivalent(ManagedPropertyXmlImpl other)
  {
    return equals(mName, other.mName) && (mType == other.mType) && equals(mValue, other.mValue) &&
      super.equivalent((EntriesHolderXmlImpl)other);
  }

  /**
   * Builds managed properties.
   */
  protected static class Builder extends EntriesHolderXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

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
