package oracle.adf.controller.internal.binding;

import java.io.Serializable;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.ViewPortContextImpl;

/**
 * The binding of a region to the child view port that runs its task flow. Bindings are
 * kept in the binding state map of the root view port, under
 * {@link #KEY_PREFIX} + the region's client id, so they are saved and restored with it.
 */
public class DCTaskFlowBinding implements Serializable
{
  /** Prefix of the keys of task flow bindings in the root view port's binding state map. */
  public static final String KEY_PREFIX = "oracle.adf.controller.taskFlowBinding.";

  private DCTaskFlowBinding(String clientId)
  {
    mClientId = clientId;
  }

  /**
   * Points the binding of the view port's region at the view port: used when the view port
   * has been rebuilt from a save point, so that the region uses the new view port and the
   * task flow that it runs.
   * @param viewPort a child view port with a client id
   */
  public static void restoreViewPort(ViewPortContextImpl viewPort)
  {
    String clientId = viewPort.getClientId();
    RootViewPortContextImpl root = viewPort.getRootViewPortImpl();
    if (clientId == null || root == null)
    {
      return;
    }

    Map<String, Serializable> bindings = root.getBindingStateMap();
    String key = KEY_PREFIX + clientId;
    Serializable value = bindings.get(key);
    DCTaskFlowBinding binding = (value instanceof DCTaskFlowBinding) ?
      (DCTaskFlowBinding)value : new DCTaskFlowBinding(clientId);
    binding.mViewPortId = viewPort.getViewPortId();
    binding.mTaskFlowId = viewPort.getInitialTaskFlowId();
    bindings.put(key, binding);
  }

  /**
   * @return the client id of the region
   */
  public String getClientId()
  {
    return mClientId;
  }

  /**
   * @return the id of the view port that runs the region's task flow
   */
  public String getViewPortId()
  {
    return mViewPortId;
  }

  /**
   * @return the task flow that the region runs
   */
  public TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  @Override
  public String toString()
  {
    return "region " + mClientId + " -> view port " + mViewPortId + ", task flow " + mTaskFlowId;
  }

  private final String mClientId;
  private String mViewPortId;
  private TaskFlowId mTaskFlowId;
  private static final long serialVersionUID = 1L;
}
