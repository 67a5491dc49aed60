package oracle.adfinternal.controller.state;

import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adfinternal.controller.util.ControllerSessionBindingListener;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 * The controller state of one request: the current view ports and state instance, what
 * the request submitted, the progress of the state synchronization and the redirects
 * to issue. It is kept in the request map under "oracle.adf.controller.requestState"
 * and in the session under its own key ({@link #getSessionKey()}) while the request
 * runs; being unbound from the session before the request ends means that the session
 * was invalidated.
 * <p>
 * The view ports are not serialized.
 */
public class RequestState implements Serializable, ControllerSessionBindingListener
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates the state of a request, remembering the id of the session the request
   * started in.
   * @param requestNumber the number of the request in the session
   * @param sessionKey the key of the request state in the session
   */
  public RequestState(long requestNumber, String sessionKey)
  {
    mRequestNumber = requestNumber;
    mSessionKey = sessionKey;

    JsfInterface jsf = JsfInterface.getInstance();
    mOriginalSessionID = (jsf.getExternalContext() == null) ? null : jsf.getSessionID();
  }

  /**
   * @return the request state of the current request
   */
  public static RequestState getInstance()
  {
    return AdfcContext.getCurrentInstance().getRequestState();
  }

  public long getRequestNumber()
  {
    return mRequestNumber;
  }

  public String getSessionKey()
  {
    return mSessionKey;
  }

  /**
   * @return the id of the session when the request started
   */
  public String getOriginalSessionID()
  {
    return mOriginalSessionID;
  }

  // ---- session binding

  @Override
  public void ignoreBindingEvents(boolean ignore)
  {
    mIgnoreBindingEvents = ignore;
  }

  public void valueBound(HttpSessionBindingEvent event)
  {
  }

  /**
   * Unless binding events are ignored, being unbound means that the session was
   * invalidated during the request.
   */
  public void valueUnbound(HttpSessionBindingEvent event)
  {
    if (!mIgnoreBindingEvents)
    {
      mSessionInvalidated = true;
    }
  }

  /**
   * @return true if the session was invalidated during the request
   */
  public boolean isSessionInvalidated()
  {
    return mSessionInvalidated;
  }

  // ---- request life cycle

  public boolean isRequestFinalized()
  {
    return mRequestFinalized;
  }

  public void setRequestFinalized(boolean requestFinalized)
  {
    mRequestFinalized = requestFinalized;
  }

  public String getServletPath()
  {
    return mServletPath;
  }

  public void setServletPath(String servletPath)
  {
    mServletPath = servletPath;
  }

  public boolean isInitialRequest()
  {
    return mInitialRequest;
  }

  public void setInitialRequest(boolean initialRequest)
  {
    mInitialRequest = initialRequest;
  }

  public boolean isRemoteProducerRequest()
  {
    return mRemoteProducerRequest;
  }

  public void setRemoteProducerRequest(boolean remoteProducerRequest)
  {
    mRemoteProducerRequest = remoteProducerRequest;
  }

  public RootViewPortContextImpl getLockedViewPort()
  {
    return mLockedViewPort;
  }

  public void setLockedViewPort(RootViewPortContextImpl lockedViewPort)
  {
    mLockedViewPort = lockedViewPort;
  }

  /**
   * @param requestLockFailed true if the request could not lock its root view port
   */
  public void setRequestLockFailed(boolean requestLockFailed)
  {
    mRequestLockFailed = requestLockFailed;
  }

  public boolean isStateSynchronizedPart1()
  {
    return mStateSynchronizedPart1;
  }

  public void setStateSynchronizedPart1(boolean synchronizedPart1)
  {
    mStateSynchronizedPart1 = synchronizedPart1;
  }

  public boolean isStateSynchronizedPart2()
  {
    return mStateSynchronizedPart2;
  }

  public void setStateSynchronizedPart2(boolean synchronizedPart2)
  {
    mStateSynchronizedPart2 = synchronizedPart2;
  }

  /**
   * @return true while the JSF invoke-application phase runs
   */
  public boolean isInvokeApplicationPhase()
  {
    return mInvokeApplicationPhase;
  }

  public void setInvokeApplicationPhase(boolean invokeApplicationPhase)
  {
    mInvokeApplicationPhase = invokeApplicationPhase;
  }

  // ---- current state

  public ViewPortContextImpl getCurrentViewPortContext()
  {
    return mCurrentViewPort;
  }

  /**
   * Makes the given view port (or none) the current view port of the request.
   */
  public void setCurrentViewPortContext(AdfcContext adfcContext,
                                        ViewPortContextImpl viewPort)
  {
    mCurrentViewPort = viewPort;
  }

  public RootViewPortContextImpl getCurrentRootViewPortContext()
  {
    return mCurrentRootViewPort;
  }

  public void setCurrentRootViewPortContext(RootViewPortContextImpl rootViewPort)
  {
    mCurrentRootViewPort = rootViewPort;
  }

  public StateInstance getCurrentStateInstance()
  {
    return mCurrentStateInstance;
  }

  public void setCurrentStateInstance(StateInstance stateInstance)
  {
    mCurrentStateInstance = stateInstance;
  }

  /**
   * @param ready true once the page flow scope of the current state instance is the
   *        current one of its page flow stack entry
   */
  public void setPageFlowScopeReady(boolean ready)
  {
    mPageFlowScopeReady = ready;
  }

  /**
   * @return the activity the control flow engine is at, or null
   */
  public ActivityId getCurrentActivity()
  {
    return mCurrentActivity;
  }

  public void setCurrentActivity(ActivityId currentActivity)
  {
    mCurrentActivity = currentActivity;
  }

  // ---- what the request submitted

  public boolean isSubmittedFromDialogWindow()
  {
    return mSubmittedFromDialogWindow;
  }

  public void setSubmittedFromDialogWindow(boolean submittedFromDialogWindow)
  {
    mSubmittedFromDialogWindow = submittedFromDialogWindow;
  }

  /**
   * @return the state token the request submitted, or null
   */
  public String getSubmittedStateId()
  {
    return mSubmittedStateId;
  }

  public void setSubmittedStateId(String submittedStateId)
  {
    mSubmittedStateId = submittedStateId;
  }

  public boolean isStateTokenInvalid()
  {
    return mStateTokenInvalid;
  }

  public void setStateTokenInvalid(boolean stateTokenInvalid)
  {
    mStateTokenInvalid = stateTokenInvalid;
  }

  public void setSubmittedViewPortId(String submittedViewPortId)
  {
    mSubmittedViewPortId = submittedViewPortId;
  }

  /**
   * @return the JSF view id of the submitted view, or null
   */
  public String getSubmittedViewId()
  {
    return mSubmittedViewId;
  }

  public void setSubmittedViewId(String submittedViewId)
  {
    mSubmittedViewId = submittedViewId;
  }

  /**
   * @return the view activity of the submitted view, or null if the view is not a
   *         view activity
   */
  public ActivityId getSubmittedActivityId()
  {
    return mSubmittedActivityId;
  }

  public void setSubmittedActivityId(ActivityId submittedActivityId)
  {
    mSubmittedActivityId = submittedActivityId;
  }

  public void setSameWindowDialogLaunchingViewPortId(String viewPortId)
  {
    mSameWindowDialogLaunchingViewPortId = viewPortId;
  }

  // ---- redirects and bookmarks

  public boolean isBookmarkRedirectOutstanding()
  {
    return mBookmarkRedirectOutstanding;
  }

  public void setBookmarkRedirectOutstanding(boolean outstanding)
  {
    mBookmarkRedirectOutstanding = outstanding;
  }

  public void setNormalRedirectOutstanding(boolean outstanding)
  {
    mNormalRedirectOutstanding = outstanding;
  }

  public void setInitialRedirectOutstanding(boolean outstanding)
  {
    mInitialRedirectOutstanding = outstanding;
  }

  public void setInitialRedirectIssued(boolean issued)
  {
    mInitialRedirectIssued = issued;
  }

  /**
   * @param bookmark the bookmark of the view requested by a non-postback request, to
   *        be dereferenced before the view is rendered
   */
  public void setBookmarkDereference(Bookmark bookmark)
  {
    mBookmarkDereference = bookmark;
  }

  /**
   * @return the bookmark to dereference before the view is rendered, or null
   */
  public Bookmark getBookmarkDereference()
  {
    return mBookmarkDereference;
  }

  /**
   * @return the view activity to redirect to before rendering, or null
   */
  public ActivityId getQueuedRedirectViewActivity()
  {
    return mQueuedRedirectViewActivity;
  }

  public void setQueuedRedirectViewActivity(ActivityId viewActivityId)
  {
    mQueuedRedirectViewActivity = viewActivityId;
  }

  public void setBookmarkRedirectRequest(BookmarkRedirectRequest redirectRequest)
  {
    mBookmarkRedirectRequest = redirectRequest;
  }

  /**
   * @param required true if the response must carry the state token in its URLs
   */
  public void setURLEncodeRequired(boolean required)
  {
    mURLEncodeRequired = required;
  }

  // ---- scopes and metadata change detection

  public boolean isScopesDirty()
  {
    return mScopesDirty;
  }

  public void setScopesDirty(boolean scopesDirty)
  {
    mScopesDirty = scopesDirty;
  }

  /**
   * @return true if the metadata change detection API was called in this request
   */
  public boolean wasDetectChangesAPICalled()
  {
    return mDetectChangesAPICalled;
  }

  public boolean wasDetectChangesAPICalledOnLastRequest()
  {
    return mDetectChangesAPICalledOnLastRequest;
  }

  public void setDetectChangesAPICalledOnLastRequest(boolean called)
  {
    mDetectChangesAPICalledOnLastRequest = called;
  }

  // ---- pre-navigate listeners

  /**
   * Tells the pre-navigate listeners that the controller is about to navigate; none
   * is registered in this controller.
   */
  public void publishPreNavigateEvent()
  {
  }

  public void clearPreNavigateListeners()
  {
  }

  @Override
  public String toString()
  {
    return "RequestState[" + mRequestNumber + ", " + mSessionKey + "]";
  }

  private final long mRequestNumber;
  private final String mSessionKey;
  private final String mOriginalSessionID;

  private transient boolean mIgnoreBindingEvents = false;
  private boolean mSessionInvalidated = false;

  private boolean mRequestFinalized = false;
  private String mServletPath;
  private boolean mInitialRequest = false;
  private boolean mRemoteProducerRequest = false;
  private transient RootViewPortContextImpl mLockedViewPort;
  private boolean mRequestLockFailed = false;
  private boolean mStateSynchronizedPart1 = false;
  private boolean mStateSynchronizedPart2 = false;
  private boolean mInvokeApplicationPhase = false;

  private transient ViewPortContextImpl mCurrentViewPort;
  private transient RootViewPortContextImpl mCurrentRootViewPort;
  private StateInstance mCurrentStateInstance;
  private boolean mPageFlowScopeReady = false;
  private ActivityId mCurrentActivity;

  private boolean mSubmittedFromDialogWindow = false;
  private String mSubmittedStateId;
  private boolean mStateTokenInvalid = false;
  private String mSubmittedViewPortId;
  private String mSubmittedViewId;
  private ActivityId mSubmittedActivityId;
  private String mSameWindowDialogLaunchingViewPortId;

  private boolean mBookmarkRedirectOutstanding = false;
  private boolean mNormalRedirectOutstanding = false;
  private boolean mInitialRedirectOutstanding = false;
  private boolean mInitialRedirectIssued = false;
  private transient Bookmark mBookmarkDereference;
  private ActivityId mQueuedRedirectViewActivity;
  private BookmarkRedirectRequest mBookmarkRedirectRequest;
  private boolean mURLEncodeRequired = false;

  private boolean mScopesDirty = false;
  private boolean mDetectChangesAPICalled = false;
  private boolean mDetectChangesAPICalledOnLastRequest = false;
}
