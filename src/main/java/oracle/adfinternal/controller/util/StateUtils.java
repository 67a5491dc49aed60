package oracle.adfinternal.controller.util;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.ViewPortContextImpl;

/**
 * Shortcuts to the current view port and the task flow on top of a view port's page
 * flow stack.
 */
public final class StateUtils
{
  private StateUtils()
  {
  }

  /**
   * @return the current view port of the request, or null if there is no initialized
   *         controller context (for example while an error outside a request is reported)
   */
  public static ViewPortContextImpl getCurrentViewPort()
  {
    Map<String, Object> requestMap = JsfInterface.getInstance().getRequestMap();
    Object adfcContext = (requestMap == null) ? null : requestMap.get(ADFC_CONTEXT_KEY);
    if (!(adfcContext instanceof AdfcContext))
    {
      return null;
    }
    return ((AdfcContext)adfcContext).getCurrentViewPort();
  }

  /**
   * @return the page flow of the current view port's current task flow (see
   *         {@link #getCurrentPageFlow(ViewPortContextImpl)}), or null if there is no
   *         current view port
   */
  public static PageFlow getCurrentPageFlow()
  {
    ViewPortContextImpl viewPort = getCurrentViewPort();
    return (viewPort == null) ? null : getCurrentPageFlow(viewPort);
  }

  /**
   * @return the definition of the task flow on top of the view port's page flow stack,
   *         the unbounded page flow (adfc-config) if the top entry is unbounded, or null
   *         if the stack is empty
   */
  public static PageFlow getCurrentPageFlow(ViewPortContextImpl viewPort)
  {
    PageFlowStackEntry entry = getTopEntry(viewPort);
    if (entry == null)
    {
      return null;
    }
    MetadataService metadataService = MetadataService.getInstance();
    TaskFlowId taskFlowId = entry.getTaskFlowDefinitionId();
    if (taskFlowId == null)
    {
      return metadataService.getAdfPageFlow();
    }
    return metadataService.getTaskFlowDefinition(taskFlowId);
  }

  /**
   * @return the id of the task-flow-call activity that called the task flow on top of
   *         the view port's page flow stack (not the id of the task flow definition),
   *         or null if there is none
   */
  public static ActivityId getCurrentTaskFlowId(ViewPortContextImpl viewPort)
  {
    PageFlowStackEntry entry = getTopEntry(viewPort);
    return (entry == null) ? null : entry.getTaskFlowCallActivityId();
  }

  /**
   * @return the id of the task flow definition on top of the view port's page flow
   *         stack, or null if the stack is empty or the top entry is unbounded
   */
  public static TaskFlowId getCurrentTaskFlowDefinitionId(ViewPortContextImpl viewPort)
  {
    PageFlowStackEntry entry = getTopEntry(viewPort);
    return (entry == null) ? null : entry.getTaskFlowDefinitionId();
  }

  private static PageFlowStackEntry getTopEntry(ViewPortContextImpl viewPort)
  {
    if (viewPort == null)
    {
      return null;
    }
    PageFlowStack stack = viewPort.getPageFlowStack();
    return (stack == null || stack.size() == 0) ? null : stack.peek();
  }

  /** Request-map key of the AdfcContext (see AdfcContext). */
  private static final String ADFC_CONTEXT_KEY = "oracle.adf.controller.AdfcContext";
}
