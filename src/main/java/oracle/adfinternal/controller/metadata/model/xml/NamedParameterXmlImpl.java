package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of a return-value-definition of a task flow:
 * <pre>
 * &lt;return-value-definition&gt;
 *   &lt;name&gt;total&lt;/name&gt;
 *   &lt;value&gt;#{pageFlowScope.total}&lt;/value&gt;
 *   &lt;class&gt;java.math.BigDecimal&lt;/class&gt;   (optional)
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

  /**
   * Parses a return-value-definition element.
   * @return the parameter, or null if it has no name
   */
  public static NamedParameter parse(ParsingContext pc, Node node)
  {
    Builder builder = new Builder();
    if (!read(pc, node, builder))
    {
      return null;
    }
    return builder.build();
  }

  /**
   * Reads the name, value and class children, the context and (when mutable) the node
   * into a builder.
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
    builder.name(name)
      .valueExpression(XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "value")))
      .type(XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "class")));
    builder.parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return true;
  }

  /**
   * Builds named parameters.
   */
  protected static class Builder extends AdfcNodeImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public NamedParameterXmlImpl.Builder name(String name)
    {
      mName = name;
      return this;
    }

    public NamedParameterXmlImpl.Builder valueExpression(String valueExpression)
    {
      mValueExpression = valueExpression;
      return this;
    }

    public NamedParameterXmlImpl.Builder type(String type)
    {
      mType = type;
      return this;
    }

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
    }

    private String mName;
    private String mValueExpression;
    private String mType;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(NamedParameterXmlImpl.class);

  private String mName;
  private String mValueExpression;
  private String mType;
}
