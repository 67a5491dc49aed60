/*
 * Turns a managed-bean element into a ManagedBeanXmlImpl. parse checks the name, class and scope,
 * parses each managed-property child through ManagedPropertyXmlImpl.parse and the bean's own list
 * or map entries through EntriesHolderXmlImpl.parse, then hands everything to the nested Builder.
 * Builder.build creates the bean, and init copies the fields, calling the parent init first so the
 * entries and descriptive information are filled before the bean fields. parseListEntries and
 * parseMapEntries turn list-entries and map-entries elements into entry objects. equivalent
 * compares two parsed beans field by field.
 */
package oracle.adfinternal.controller.metadata.model.beans.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.UIInfoXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of a managed-bean:
 * <pre>
 * &lt;managed-bean&gt;
 *   &lt;managed-bean-name&gt;cart&lt;/managed-bean-name&gt;
 *   &lt;managed-bean-class&gt;demo.Cart&lt;/managed-bean-class&gt;
 *   &lt;managed-bean-scope&gt;pageFlow&lt;/managed-bean-scope&gt;
 *   &lt;managed-property&gt;..&lt;/managed-property&gt;*  or  &lt;list-entries&gt;  or  &lt;map-entries&gt;
 * &lt;/managed-bean&gt;
 * </pre>
 * The scope is one of the {@link ManagedBeanScopeType} names.
 */
public class ManagedBeanXmlImpl extends EntriesHolderXmlImpl implements ManagedBean
{
  protected ManagedBeanXmlImpl()
  {
    super();
  }

  public String getName()
  {
    return mName;
  }

  public String getBeanClass()
  {
    return mBeanClass;
  }

  public ManagedBeanScopeType getScope()
  {
    return mScope;
  }

  public List<ManagedProperty> getManagedProperties()
  {
    return mProperties;
  }

  /**
   * Parses a managed-bean element.
   * @return the bean, or null if its name, class or scope is missing or invalid
   */
  public static ManagedBeanXmlImpl parse(ParsingContext pc, Node node)
  {
    // Each required child is checked in turn, and the first missing one ends parsing with a
    // warning, so a bean missing both name and class logs only the name.
    String name =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "managed-bean-name"));
    if (name == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "managed-bean", "managed-bean-name"));
      return null;
    }
    String beanClass =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "managed-bean-class"));
    if (beanClass == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "managed-bean " + name, "managed-bean-class"));
      return null;
    }
    // A missing scope element gives null, for which Enum.valueOf throws NullPointerException. Both
    // that and an unknown name are caught and reported as an invalid value, so the bean is
    // dropped. The trimmed text must match a constant name exactly, case included.
    String scopeName =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "managed-bean-scope"));
    ManagedBeanScopeType scope;
    try
    {
      scope = ManagedBeanScopeType.valueOf(scopeName);
    }
    catch (IllegalArgumentException | NullPointerException ex)
    {
      LOG.warning("PARSE_INVALID_VALUE",
                  XmlUtil.addLocation(LOG, pc, "managed-bean-scope", scopeName));
      return null;
    }

    // A property that fails to parse is left out after its own warning, so the bean keeps its
    // valid properties in document order.
    List<ManagedProperty> properties = new ArrayList<ManagedProperty>();
    for (Node propertyNode : XmlUtil.getChildrenByName(node, "managed-property"))
    {
      ManagedPropertyXmlImpl property = ManagedPropertyXmlImpl.parse(pc, propertyNode);
      if (property != null)
      {
        properties.add(property);
      }
    }

    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    Builder builder = new Builder().name(name).beanClass(beanClass).scope(scope)
                                   .properties(properties);
    // Entries are parsed from the bean element itself, independently of the managed-property
    // children.
    builder.entries(EntriesHolderXmlImpl.parse(pc, node));
    builder.uiInfo(uiInfo).parsingContext(pc);
    // The DOM node is kept only for mutable documents, as CollectionEntryXmlImpl does for entries.
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  /**
   * Parses the value and null-value entries of a list-entries element.
   */
  static List<CollectionEntry> parseListEntries(ParsingContext pc, Node listEntriesNode)
  {
    List<CollectionEntry> entries = new ArrayList<CollectionEntry>();
    // Child elements other than value and null-value are skipped without a warning. An empty or
    // blank value element gives a null value with nullValue false, which stays distinct from a
    // null-value entry: <value> </value> yields (null, false), while <null-value/> yields (null,
    // true).
    for (Element child : XmlUtil.getChildElements(listEntriesNode))
    {
      String name = child.getNodeName();
      if (name.equals("value"))
      {
        entries.add(new CollectionEntryXmlImpl(pc, child,
                                               XmlUtil.getNullifiedAndTrimmedNodeText(child),
                                               false));
      }
      else if (name.equals("null-value"))
      {
        entries.add(new CollectionEntryXmlImpl(pc, child, null, true));
      }
    }
    return entries;
  }

  /**
   * Parses the map-entry elements of a map-entries element.
   */
  static List<MapEntry> parseMapEntries(ParsingContext pc, Node mapEntriesNode)
  {
    List<MapEntry> entries = new ArrayList<MapEntry>();
    for (Node entryNode : XmlUtil.getChildrenByName(mapEntriesNode, "map-entry"))
    {
      // An entry without a key is skipped with a warning, and the loop goes on with the next
      // map-entry. Duplicate keys are all kept, in document order.
      String key = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(entryNode, "key"));
      if (key == null)
      {
        LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "map-entry", "key"));
        continue;
      }
      // A null-value child wins: if both null-value and value are present, the value text is not
      // read.
      boolean nullValue = XmlUtil.getChildByName(entryNode, "null-value") != null;
      String value = nullValue ? null :
        XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(entryNode, "value"));
      entries.add(new MapEntryXmlImpl(pc, entryNode, key, value, nullValue));
    }
    return entries;
  }

  /**
   * Tells whether two beans define the same thing: the same name, class, scope, properties,
   * entries and descriptive information (the documents they come from may differ).
   */
  public boolean equivalent(ManagedBeanXmlImpl other)
  {
    // The cheap field checks come first, so the property loop runs only when the property counts
    // match.
    if (!equals(mName, other.mName) || !equals(mBeanClass, other.mBeanClass) ||
        (mScope != other.mScope) || (mProperties.size() != other.mProperties.size()))
    {
      return false;
    }
    // Properties are compared by position, so the same properties in a different order make the
    // beans differ. The casts expect ManagedPropertyXmlImpl objects, the only kind parse adds.
    for (int i = 0; i < mProperties.size(); i++)
    {
      ManagedPropertyXmlImpl property = (ManagedPropertyXmlImpl)mProperties.get(i);
      if (!property.equivalent((ManagedPropertyXmlImpl)other.mProperties.get(i)))
      {
        return false;
      }
    }
    // The parent compares the list or map entries and the descriptive information.
    return super.equivalent((EntriesHolderXmlImpl)other);
  }

  @Override
  public String toString()
  {
    return "ManagedBean[" + mName + ", " + mBeanClass + ", " + mScope + "]";
  }

  /**
   * Builds managed beans.
   */
  protected static class Builder extends EntriesHolderXmlImpl.Builder
  {
    public ManagedBeanXmlImpl.Builder name(String name)
    {
      mName = name;
      return this;
    }

    public ManagedBeanXmlImpl.Builder beanClass(String beanClass)
    {
      mBeanClass = beanClass;
      return this;
    }

    public ManagedBeanXmlImpl.Builder scope(ManagedBeanScopeType scope)
    {
      mScope = scope;
      return this;
    }

    public ManagedBeanXmlImpl.Builder properties(List<ManagedProperty> properties)
    {
      mProperties = properties;
      return this;
    }

    @Override
    public ManagedBeanXmlImpl build()
    {
      ManagedBeanXmlImpl built = new ManagedBeanXmlImpl();
      init(built);
      return built;
    }

    protected void init(ManagedBeanXmlImpl built)
    {
      super.init(built);
      built.mName = mName;
      built.mBeanClass = mBeanClass;
      built.mScope = mScope;
      // The bean gets a read-only view of the builder's list. parse passes a fresh list, and a
      // builder never given properties yields the shared empty list.
      built.mProperties = Collections.unmodifiableList(mProperties);
    }

    private String mName;
    private String mBeanClass;
    private ManagedBeanScopeType mScope;
    private List<ManagedProperty> mProperties = Collections.emptyList();
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(ManagedBeanXmlImpl.class);

  private String mName;
  private String mBeanClass;
  private ManagedBeanScopeType mScope;
  private List<ManagedProperty> mProperties;
}
