package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of a return-value-definition of a task flow, and the base of
 * the other elements that name a value (input parameter definitions, URL parameters and the
 * parameters of a task flow call):
 * <pre>
 * &lt;return-value-definition&gt;
 *   &lt;name&gt;total&lt;/name&gt;
 *   &lt;value&gt;#{pageFlowScope.total}&lt;/value&gt;
 *   &lt;class&gt;java.math.BigDecimal&lt;/class&gt;   (optional)
 *   &lt;converter&gt;#{bean.converter}&lt;/converter&gt;  (optional)
 * &lt;/return-value-definition&gt;
 * </pre>
 */
public class NamedParameterXmlImpl extends AdfcNodeImpl implements NamedParameter
{
  protected NamedParameterXmlImpl()
  {
    super();
  }

  public String getName()
  {
    return mName;
  }

  public String getValueExpression()
  {
    return mValueExpression;
  }

  public String getType()
  {
    return mType;
  }

  public String getConverter()
  {
    return mConverter;
  }

  /**
   * Parses a return-value-definition element.
   * @return the parameter, or null if it has no name
   */
  public static NamedParameter parse(ParsingContext pc, Node node)
  {
    Builder builder = new Builder();
    return read(pc, node, builder) ? builder.build() : null;
  }

  /**
   * Reads the name, value, class and converter children, the context and (when mutable)
   * the node into a builder.
   * @return false if the element has no name
   */
  protected static boolean read(ParsingContext pc, Node node, Builder builder)
  {
    String name = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "name"));
    if (name == null)
    {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, node.getNodeName(), "name"));
      return false;
    }
    builder.mName = name;
    builder.mValueExpression =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "value"));
    builder.mType =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "class"));
    builder.mConverter =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "converter"));
    builder.parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return true;
  }

  /**
   * Tells whether another parameter has the same name, value, class and converter.
   */
  boolean equivalent(NamedParameterXmlImpl other)
  {
    return (other != null) && equals(mName, other.mName) &&
      equals(mValueExpression, other.mValueExpression) && equals(mType, other.mType) &&
      equals(mConverter, other.mConverter);
  }

  /**
   * Builds named parameters.
   */
  protected static class Builder extends AdfcNodeImpl.Builder
  {
    @Override
    public NamedParameterXmlImpl build()
    {
      NamedParameterXmlImpl built = new NamedParameterXmlImpl();
      init(built);
      return built;
    }

    protected void init(NamedParameterXmlImpl built)
    {
      super.init(built);
      built.mName = mName;
      built.mValueExpression = mValueExpression;
      built.mType = mType;
      built.mConverter = mConverter;
    }

    private String mName;
    private String mValueExpression;
    private String mType;
    private String mConverter;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(NamedParameterXmlImpl.class);

  private String mName;
  private String mValueExpression;
  private String mType;
  private String mConverter;
}
