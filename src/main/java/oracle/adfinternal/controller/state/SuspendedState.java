package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.security.AuthenticationHandler;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * Work that was interrupted because the user had to log in: a task flow invocation,
 * a dialog task flow invocation or a navigation. It is kept in the session under
 * {@link AuthenticationHandler#SUSPENDED_STATE_KEY} and resumed by
 * ControllerState.synchronizeStatePart1 in the request that follows the login.
 * <p>
 * It remembers the state token, the current view port, the submitted view and activity
 * and the current activity of the interrupted request, and gives them back to the
 * request that resumes the work.
 */
public abstract class SuspendedState implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * @param routingState the routing state of the interrupted work
   * @param requestState the state of the interrupted request
   */
  protected SuspendedState(RoutingState routingState, RequestState requestState)
  {
    mRoutingState = routingState;
    StateInstance stateInstance = requestState.getCurrentStateInstance();
    mStateInstanceId = (stateInstance == null) ? null : stateInstance.getInstanceId();
    ViewPortContextImpl viewPort = requestState.getCurrentViewPortContext();
    mViewPortId = (viewPort == null) ? null : viewPort.getViewPortId();
    mSubmittedViewId = requestState.getSubmittedViewId();
    mSubmittedActivityId = requestState.getSubmittedActivityId();
    mCurrentActivity = requestState.getCurrentActivity();
  }

  /**
   * Tells whether the current request is the one to resume the work in: the request
   * must carry the state token of the interrupted request (any request does when the
   * interrupted request had none).
   */
  public boolean restoreRequest()
  {
    if (mStateInstanceId == null)
    {
      return true;
    }
    String stateId = StateManager.getInstance().getStateInstanceIdFromRequest();
    return mStateInstanceId.equals(stateId);
  }

  /**
   * Gives the submitted view and activity and the current activity of the interrupted
   * request back to the current request.
   * @return the request state of the current request, to go on with
   */
  public RequestState restoreRequestState(AdfcContext adfcContext)
  {
    RequestState requestState = adfcContext.getRequestState();
    if (requestState.getSubmittedViewId() == null)
    {
      requestState.setSubmittedViewId(mSubmittedViewId);
    }
    if (requestState.getSubmittedActivityId() == null)
    {
      requestState.setSubmittedActivityId(mSubmittedActivityId);
    }
    if (requestState.getCurrentActivity() == null)
    {
      requestState.setCurrentActivity(mCurrentActivity);
    }
    return requestState;
  }

  /**
   * Resumes the interrupted work in the state instance and the view port of the
   * interrupted request (when they still exist).
   * @return true if the request should go on, false if the response is complete
   */
  public boolean resume(AdfcContext adfcContext)
  {
    ControllerState controllerState = adfcContext.getControllerState();
    RequestState requestState = adfcContext.getRequestState();
    StateInstance stateInstance = controllerState.getStateInstance(mStateInstanceId);
    if (stateInstance != null && stateInstance != requestState.getCurrentStateInstance())
    {
      controllerState.setRequestState(adfcContext, requestState, stateInstance);
    }
    ViewPortContextImpl viewPort = requestState.getCurrentViewPortContext();
    if (mViewPortId != null &&
        (viewPort == null || !mViewPortId.equals(viewPort.getViewPortId())) &&
        controllerState.getViewPort(mViewPortId) != null)
    {
      controllerState.setCurrentViewPort(adfcContext, mViewPortId);
    }

    if (LOG.isFine())
    {
      LOG.fine("ADFc: resuming the work suspended for authentication: " + this);
    }
    resumeWork(adfcContext);

    return !JsfInterface.getInstance().getResponseComplete();
  }

  /**
   * Removes the suspended state from the session.
   */
  public void clear()
  {
    Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();
    if (sessionMap.get(AuthenticationHandler.SUSPENDED_STATE_KEY) == this)
    {
      sessionMap.remove(AuthenticationHandler.SUSPENDED_STATE_KEY);
    }
  }

  /**
   * Does the interrupted work again.
   * @return true if an activity was reached
   */
  protected abstract boolean resumeWork(AdfcContext adfcContext);

  public void setReturnUrl(String returnUrl)
  {
    mReturnUrl = returnUrl;
  }

  public void setTaskFlowId(TaskFlowId taskFlowId)
  {
    mTaskFlowId = taskFlowId;
  }

  public void setInParams(Map<String, Object> inParams)
  {
    mInParams = inParams;
  }

  public void setParentDcFrame(DCFrame parentDcFrame)
  {
    mParentDcFrame = parentDcFrame;
  }

  public void setDoUrlParamConversion(boolean doUrlParamConversion)
  {
    mDoUrlParamConversion = doUrlParamConversion;
  }

  public void setActivityId(ActivityId activityId)
  {
    mActivityId = activityId;
  }

  protected RoutingState getRoutingState()
  {
    return mRoutingState;
  }

  protected String getReturnUrl()
  {
    return mReturnUrl;
  }

  protected TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  protected Map<String, Object> getInParams()
  {
    return mInParams;
  }

  protected DCFrame getParentDcFrame()
  {
    return mParentDcFrame;
  }

  protected boolean isDoUrlParamConversion()
  {
    return mDoUrlParamConversion;
  }

  protected ActivityId getActivityId()
  {
    return mActivityId;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[stateId=" + mStateInstanceId + ", taskFlowId=" +
      mTaskFlowId + ", activityId=" + mActivityId + "]";
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(SuspendedState.class);

  private final RoutingState mRoutingState;
  private final String mStateInstanceId;
  private final String mViewPortId;
  private final String mSubmittedViewId;
  private final ActivityId mSubmittedActivityId;
  private final ActivityId mCurrentActivity;

  private String mReturnUrl;
  private TaskFlowId mTaskFlowId;
  private Map<String, Object> mInParams;
  private DCFrame mParentDcFrame;
  private boolean mDoUrlParamConversion;
  private ActivityId mActivityId;
}
