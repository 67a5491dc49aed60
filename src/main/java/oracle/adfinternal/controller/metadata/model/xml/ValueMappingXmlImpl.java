package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.ValueMapping;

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
public final class ValueMappingXmlImpl extends NamedParameterXmlImpl implements ValueMapping
{
  protected ValueMappingXmlImpl()
  {
    super();
  }

  public String getValueName()
  {
    return getName();
  }

  public boolean passByValue()
  {
    return mPassByValue;
  }

  /**
   * Parses an input-parameter or return-value element.
   * @return the mapping, or null if it has no name
   */
  public static ValueMappingXmlImpl parse(ParsingContext pc, Node node)
  {
    Builder builder = new Builder();
    if (!read(pc, node, builder))
    {
      return null;
    }
    builder.mPassByValue = XmlUtil.getChildByName(node, "pass-by-value") != null;
    return builder.build();
  }

  boolean equivalent(ValueMappingXmlImpl other)
  {
    return super.equivalent(other) && (mPassByValue == other.mPassByValue);
  }

  /**
   * Builds value mappings.
   */
  protected static class Builder extends NamedParameterXmlImpl.Builder
  {
    @Override
    public ValueMappingXmlImpl build()
    {
      ValueMappingXmlImpl built = new ValueMappingXmlImpl();
      init(built);
      built.mPassByValue = mPassByValue;
      return built;
    }

    private boolean mPassByValue;
  }

  private boolean mPassByValue;
}
