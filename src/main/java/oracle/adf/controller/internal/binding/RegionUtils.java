package oracle.adf.controller.internal.binding;

import java.io.Serializable;

import java.util.Map;
import java.util.TreeMap;

import javax.faces.context.ExternalContext;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * Helpers for regions, the parts of a page that run a task flow in a child view port.
 */
public final class RegionUtils
{
  /** Request attribute that a remote region producer sets to a {@link RemoteRequest}. */
  public static final String REMOTE_REQUEST_KEY = "_adfc.remoteRegionRequest";

  private RegionUtils()
  {
  }

  /**
   * The request of a remote region consumer: the task flow that it asks this application
   * to run.
   */
  public static class RemoteRequest implements Serializable
  {
    public RemoteRequest(TaskFlowId taskFlowId)
    {
      mTaskFlowId = taskFlowId;
    }

    public TaskFlowId getTaskFlowId()
    {
      return mTaskFlowId;
    }

    private final TaskFlowId mTaskFlowId;
    private static final long serialVersionUID = 1L;
  }

  /**
   * @return the remote region request of the current request, or null if this is not one
   */
  public static RemoteRequest getRemoteRequest()
  {
    return (RemoteRequest)JsfInterface.getInstance().getRequestMap().get(REMOTE_REQUEST_KEY);
  }

  /**
   * Describes the bindings of the current window: the root view port and, indented under
   * their parents, the regions bound to child view ports, each with the data control frame
   * of the task flow it runs.
   */
  public static String getBindingHierarchyDump()
  {
    ExternalContext ec = JsfInterface.getInstance().getExternalContext();
    if (ec == null || !AdfcContext.isRequestInitialized(ec))
    {
      return "No controller request is active";
    }
    AdfcContext adfcContext = AdfcContext.getCurrentInstance(ec);
    RootViewPortContextImpl root = adfcContext.getCurrentRootViewPort();
    if (root == null)
    {
      return "No active root view port";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("Root view port ").append(root.getViewPortId());
    appendFrame(sb, root);
    sb.append('\n');

    // Sort the bindings by client id so that a parent region comes before its children.
    Map<String, DCTaskFlowBinding> bindings = new TreeMap<String, DCTaskFlowBinding>();
    for (Serializable value : root.getBindingStateMap().values())
    {
      if (value instanceof DCTaskFlowBinding)
      {
        DCTaskFlowBinding binding = (DCTaskFlowBinding)value;
        bindings.put(binding.getClientId(), binding);
      }
    }
    for (DCTaskFlowBinding binding : bindings.values())
    {
      ViewPortContextImpl viewPort =
        adfcContext.getControllerState().getViewPort(binding.getViewPortId());
      int depth = 1;
      for (ViewPortContextFwk vp = viewPort; vp != null && vp.getParentViewPort() != null;
           vp = vp.getParentViewPort())
      {
        depth++;
      }
      for (int i = 0; i < depth; i++)
      {
        sb.append("  ");
      }
      sb.append(binding.toString());
      if (viewPort == null)
      {
        sb.append(" (view port released)");
      }
      else
      {
        appendFrame(sb, viewPort);
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  private static void appendFrame(StringBuilder sb, ViewPortContextImpl viewPort)
  {
    PageFlowStack stack = viewPort.getPageFlowStack();
    DCFrame frame = (stack.size() == 0) ? null : stack.peek().getDCFrame();
    sb.append(", data control frame ").append((frame == null) ? "none" : frame.getName());
  }
}
