package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UrlParameter;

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
public final class UrlParameterXmlImpl extends NamedParameterXmlImpl implements UrlParameter
{
  protected UrlParameterXmlImpl()
  {
    super();
  }

  /**
   * Parses a url-parameter element.
   * @return the parameter, or null if it has no name
   */
  public static UrlParameterXmlImpl parse(ParsingContext pc, Node node)
  {
    Builder builder = new Builder();
    return read(pc, node, builder) ? builder.build() : null;
  }

  /**
   * Builds URL parameters.
   */
  protected static class Builder extends NamedParameterXmlImpl.Builder
  {
    @Override
    public UrlParameterXmlImpl build()
    {
      UrlParameterXmlImpl built = new UrlParameterXmlImpl();
      init(built);
      return built;
    }
  }
}
