package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of the input-parameter and return-value elements of a
 * task-flow-call:
 * <pre>
 * &lt;input-parameter&gt;
 *   &lt;name&gt;orderId&lt;/name&gt;
 *   &lt;value&gt;#{pageFlowScope.orderId}&lt;/value&gt;
 *   &lt;pass-by-value/&gt;   (optional)
 * &lt;/input-parameter&gt;
 * </pre>
 */
public final class ValueMappingXmlImpl extends AdfcNodeImpl implements ValueMapping
{
  protected ValueMappingXmlImpl()
  {
    super();
  }

  public String getValueName()
  {
    return mValueName;
  }

  public String getValueExpression()
  {
    return mValueExpression;
  }

  public boolean passByValue()
  {
    return mPassByValue;
  }

  /**
   * Parses an input-parameter or return-value element.
   * @return the mapping, or null if it has no name
   */
  public static ValueMapping parse(ParsingContext pc, Node node)
  {
    String name = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "name"));
    if (name == null)
    {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, node.getNodeName(), "name"));
      return null;
    }
    String value =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "value"));
    boolean passByValue = XmlUtil.getChildByName(node, "pass-by-value") != null;

    Builder builder = new Builder().valueName(name).valueExpression(value)
                                   .passByValue(passByValue);
    builder.parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  boolean equivalent(ValueMappingXmlImpl other)
  {
    if (this == other)
    {
      return true;
    }
    if (other == null)
    {
      return false;
    }
    return equals(mValueName, other.mValueName) &&
      equals(mValueExpression, other.mValueExpression) && (mPassByValue == other.mPassByValue);
  }

  /**
   * Builds value mappings.
   */
  protected static class Builder extends AdfcNodeImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public ValueMappingXmlImpl.Builder valueName(String valueName)
    {
      mValueName = valueName;
      return this;
    }

    public ValueMappingXmlImpl.Builder valueExpression(String valueExpression)
    {
      mValueExpression = valueExpression;
      return this;
    }

    public ValueMappingXmlImpl.Builder passByValue(boolean passByValue)
    {
      mPassByValue = passByValue;
      return this;
    }

    @Override
    public ValueMappingXmlImpl build()
    {
      ValueMappingXmlImpl built = new ValueMappingXmlImpl();
      init(built);
      return built;
    }

    protected void init(ValueMappingXmlImpl built)
    {
      super.init(built);
      built.mValueName = mValueName;
      built.mValueExpression = mValueExpression;
      built.mPassByValue = mPassByValue;
    }

    private String mValueName;
    private String mValueExpression;
    private boolean mPassByValue;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(ValueMappingXmlImpl.class);

  private String mValueName;
  private String mValueExpression;
  private boolean mPassByValue;
}
