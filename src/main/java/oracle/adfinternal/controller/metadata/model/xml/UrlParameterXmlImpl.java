package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of a url-parameter:
 * <pre>
 * &lt;url-parameter&gt;
 *   &lt;name&gt;id&lt;/name&gt;
 *   &lt;value&gt;#{pageFlowScope.id}&lt;/value&gt;
 *   &lt;converter&gt;#{bean.idConverter}&lt;/converter&gt;   (optional)
 * &lt;/url-parameter&gt;
 * </pre>
 */
public final class UrlParameterXmlImpl extends AdfcNodeImpl implements UrlParameter
{
  protected UrlParameterXmlImpl()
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

  public String getConverter()
  {
    return mConverter;
  }

  /**
   * Parses a url-parameter element.
   * @return the parameter, or null if it has no name
   */
  public static UrlParameter parse(ParsingContext pc, Node node)
  {
    String name = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "name"));
    if (name == null)
    {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, node.getNodeName(), "name"));
      return null;
    }
    String value =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "value"));
    String converter =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "converter"));

    Builder builder = new Builder().name(name).valueExpression(value).converter(converter);
    builder.parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  boolean equivalent(UrlParameterXmlImpl other)
  {
    if (this == other)
    {
      return true;
    }
    if (other == null)
    {
      return false;
    }
    return equals(mName, other.mName) && equals(mValueExpression, other.mValueExpression) &&
      equals(mConverter, other.mConverter);
  }

  /**
   * Builds URL parameters.
   */
  protected static class Builder extends AdfcNodeImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public UrlParameterXmlImpl.Builder name(String name)
    {
      mName = name;
      return this;
    }

    public UrlParameterXmlImpl.Builder valueExpression(String valueExpression)
    {
      mValueExpression = valueExpression;
      return this;
    }

    public UrlParameterXmlImpl.Builder converter(String converter)
    {
      mConverter = converter;
      return this;
    }

    @Override
    public UrlParameterXmlImpl build()
    {
      UrlParameterXmlImpl built = new UrlParameterXmlImpl();
      init(built);
      return built;
    }

    protected void init(UrlParameterXmlImpl built)
    {
      super.init(built);
      built.mName = mName;
      built.mValueExpression = mValueExpression;
      built.mConverter = mConverter;
    }

    private String mName;
    private String mValueExpression;
    private String mConverter;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(UrlParameterXmlImpl.class);

  private String mName;
  private String mValueExpression;
  private String mConverter;
}
