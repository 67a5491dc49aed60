package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowInputParameter;

import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of an input-parameter-definition of a task flow:
 * <pre>
 * &lt;input-parameter-definition&gt;
 *   &lt;name&gt;orderId&lt;/name&gt;
 *   &lt;value&gt;#{pageFlowScope.orderId}&lt;/value&gt;   (optional; default: pageFlowScope.name)
 *   &lt;class&gt;java.lang.Long&lt;/class&gt;                (optional)
 *   &lt;converter&gt;#{bean.converter}&lt;/converter&gt;    (optional)
 *   &lt;required/&gt;                                  (optional)
 * &lt;/input-parameter-definition&gt;
 * </pre>
 */
public final class TaskFlowInputParameterXmlImpl extends NamedParameterXmlImpl
  implements TaskFlowInputParameter
{
  protected TaskFlowInputParameterXmlImpl()
  {
    super();
  }

  public boolean isRequired()
  {
    return mRequired;
  }

  /**
   * Parses an input-parameter-definition element.
   * @return the parameter, or null if it has no name
   */
  public static TaskFlowInputParameter parse(ParsingContext pc, Node node)
  {
    Builder builder = new Builder();
    if (!read(pc, node, builder))
    {
      return null;
    }
    builder.mRequired = XmlUtil.getChildByName(node, "required") != null;
    return builder.build();
  }

  /**
   * Builds input parameter definitions.
   */
  protected static class Builder extends NamedParameterXmlImpl.Builder
  {
    @Override
    public TaskFlowInputParameterXmlImpl build()
    {
      TaskFlowInputParameterXmlImpl built = new TaskFlowInputParameterXmlImpl();
      init(built);
      built.mRequired = mRequired;
      return built;
    }

    private boolean mRequired;
  }

  private boolean mRequired;
}
