package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.UIInfo;

import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of the train-stop element of a view or task-flow-call
 * activity; its display name labels the stop.
 */
public final class TrainStopXmlImpl extends UIInfoXmlImpl implements TrainStop
{
  protected TrainStopXmlImpl()
  {
    super();
  }

  /**
   * Parses a train-stop element.
   */
  public static TrainStop parse(ParsingContext pc, Node node)
  {
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    Builder builder = new Builder();
    builder.uiInfo(uiInfo).parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  /**
   * Builds train stops.
   */
  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    @Override
    public TrainStopXmlImpl build()
    {
      TrainStopXmlImpl built = new TrainStopXmlImpl();
      init(built);
      return built;
    }
  }
}
