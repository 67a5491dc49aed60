package oracle.adf.controller.internal.binding;

import java.io.Serializable;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.BackingBeanScopeProviderImpl;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.ViewPortContextImpl;

/**
 * The binding of a region to the child view port that runs its task flow: it creates the
 * view port on the region's first use, gives the page fragment to show and makes the view
 * port current while the region is processed. Bindings are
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
   * Returns the binding of a region of the current window. On the region's first use, a
   * child view port of the current view port is created for it, which runs the task flow
   * with the input parameters up to its first view; the current view port stays current.
   * @param clientId the client id of the region
   * @param taskFlowId the task flow that the region runs
   * @param inParams the input parameters of the task flow
   */
  public static DCTaskFlowBinding getBinding(String clientId, TaskFlowId taskFlowId,
                                             Map<String, Object> inParams)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ControllerState state = adfcContext.getControllerState();
    ViewPortContextImpl viewPort =
      (ViewPortContextImpl)state.getViewPortByClientId(adfcContext, clientId);
    if (viewPort == null)
    {
      String parentId = adfcContext.getCurrentViewPort().getViewPortId();
      ViewPortRegionData regionData = new ViewPortRegionData();
      viewPort = state.createChildViewPort(clientId, taskFlowId, inParams, regionData);
      if (regionData.isViewPortMadeCurrent())
      {
        state.setCurrentViewPort(adfcContext, parentId);
      }
    }
    return restoreViewPort(viewPort);
  }

  /**
   * Points the binding of the view port's region at the view port: used when the view port
   * has been created, or rebuilt from a save point, so that the region uses the view port
   * and the task flow that it runs.
   * @param viewPort a child view port with a client id
   * @return the binding, or null if the view port has no client id or no root
   */
  public static DCTaskFlowBinding restoreViewPort(ViewPortContextImpl viewPort)
  {
    String clientId = viewPort.getClientId();
    RootViewPortContextImpl root = viewPort.getRootViewPortImpl();
    if (clientId == null || root == null)
    {
      return null;
    }

    Map<String, Serializable> bindings = root.getBindingStateMap();
    String key = KEY_PREFIX + clientId;
    Serializable value = bindings.get(key);
    DCTaskFlowBinding binding = (value instanceof DCTaskFlowBinding) ?
      (DCTaskFlowBinding)value : new DCTaskFlowBinding(clientId);
    binding.mViewPortId = viewPort.getViewPortId();
    binding.mTaskFlowId = viewPort.getInitialTaskFlowId();
    bindings.put(key, binding);
    return binding;
  }

  /**
   * @return the page of the view the region shows (the physical URI of its view
   *         activity's page fragment), or null if its task flow has returned
   */
  public String getFragment()
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ViewPortContextImpl viewPort = adfcContext.getControllerState().getViewPort(mViewPortId);
    ActivityId view = (viewPort == null) ? null : viewPort.getViewActivityId();
    return (view == null) ? null : viewPort.getPhysicalURI(view.getViewId());
  }

  /**
   * Makes the region's view port and backing bean scope current, for the processing of
   * the region's contents (their values, events, navigation and rendering), until
   * {@link #processEnd()}.
   */
  public void processBegin()
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    adfcContext.getControllerState().setCurrentViewPort(adfcContext, mViewPortId);
    BackingBeanScopeProviderImpl.getInstance().begin(mClientId);
  }

  /**
   * Makes the view port that holds the region current again.
   */
  public void processEnd()
  {
    BackingBeanScopeProviderImpl.getInstance().end();
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ControllerState state = adfcContext.getControllerState();
    state.setCurrentViewPort(adfcContext,
                             state.getViewPort(mViewPortId).getParentViewPort().getViewPortId());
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
