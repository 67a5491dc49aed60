package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.TaskFlowContext;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.train.TrainUtils;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.RequestLock;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.ViewIdUtils;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * The root view port of a window.
 */

public class RootViewPortContextImpl extends WindowViewPortContextImpl
{
  //-------------------------------------------------------------------------
  //                      ----- Constructors -----
  //-------------------------------------------------------------------------
  public RootViewPortContextImpl(
    AdfcContext    adfcContext,
    TokenGenerator tokenGenerator)
  {
    // A root view port has no parent, and it takes the window id of the current window.
    super(
      adfcContext,
      tokenGenerator,
      null,
      AdfvInterface.getInstance().getCurrentWindowId());
    
    // Runs after the super constructor so the page flow stack exists before the initial entry is
    // pushed.
    initialize(adfcContext);
  }

  //-------------------------------------------------------------------------
  //                   ----- Public Interface Methods -----
  //-------------------------------------------------------------------------

  public ViewPortContextFwk getParentViewPort()
  {
    return null;
  }

  @Deprecated
  public String createSavePoint(
    String            savePointSetId,
    SavePointAttributes   attributes)
  {
    verifyState();
    return ControllerContext.getInstance().getSavePointManager().createSavePoint(attributes);
  }

  @Deprecated
  public String createSavePoint()
  {
    verifyState();
    return ControllerContext.getInstance().getSavePointManager().createSavePoint();
  }

  public void redirect(
    AdfcContext     adfcContext,
    ActivityId       viewActivityId)
  {
    verifyState();

    // The view is read before redirecting so the event can compare the old and new views.
    ActivityId currentViewActivityId = getViewActivityId();

    adfcContext.getRequestState().setURLEncodeRequired(true);
    JsfInterface.getInstance().redirectToViewId(viewActivityId.getViewId());

    // Queue a view changed event
    if ((currentViewActivityId != null) &&
        (!currentViewActivityId.equals(viewActivityId)))
    {
      queueNavigationEvent(adfcContext,currentViewActivityId, viewActivityId);
    }
  }

  public void queueRedirect(
    AdfcContext   adfcContext,
    ActivityId     viewActivityId)
  {
    verifyState();

    // The view id changes now; the redirect itself is only recorded in the request state.
    setViewActivityId(adfcContext,viewActivityId);

    RequestState requestState = adfcContext.getRequestState();

    requestState.setQueuedRedirectViewActivity(viewActivityId);
  }

  public void queueBookmarkRedirect(
    AdfcContext               adfcContext,
    BookmarkRedirectRequest   redirectRequest)
  {
    verifyState();

    setViewActivityId(adfcContext,redirectRequest.getActivityId());

    // Push the redirect request into the request state so it can be issued at
    // a later point in the processing cycle.
    RequestState requestState = adfcContext.getRequestState();
    requestState.setBookmarkRedirectRequest(redirectRequest);
  }

  public void redirectToUrl(String url)
  {
    verifyState();

    JsfInterface.getInstance().redirectToUrl(url);
  }

  public void setSubmittedActivityViewId(
    AdfcContext  adfcContext,
    ActivityId    viewActivityId)
  {
    // Passes false, so the JSF root view id is not reset for a view that was just submitted.
    updateViewActivityId(adfcContext, viewActivityId, false);
  }

  public void setViewActivityId(
    AdfcContext  adfcContext,
    ActivityId    viewActivityId)
  {
    updateViewActivityId(adfcContext, viewActivityId, true);
  }

  private void updateViewActivityId(
    AdfcContext  adfcContext,
    ActivityId    viewActivityId,
    boolean creatingUIViewRoot)
  {
    verifyState();

    String newStackEntryId = null;

    // stackEntryId corresponds to the top entry of the page flow stack
    if ( !(getPageFlowStack().size() <= 0) )
    {
      newStackEntryId = getPageFlowStack().peek().getInstanceToken();
    }

    ViewInstance currentViewInstance = new ViewInstance(viewActivityId, newStackEntryId);

    // Check to see if the view or parent stack we are currently on has changed.
    ViewInstance lastSetViewInstance = getLastSetViewInstance();

    // A view instance is the view plus the top stack entry. Repeated calls with the same pair do
    // nothing, so no duplicate navigation event is queued.
    if (!currentViewInstance.equals(lastSetViewInstance))
    {
      // If it has changed, then update the mapping
      setLastSetViewInstance(currentViewInstance);

      // Set the ViewReachedInPageFlow status
      if ((viewActivityId != null) &&
          (viewActivityId.getViewId() != null))
      {
        setViewReachedInPageFlow(true);
      }

      if (viewActivityId != null)
      {
        if (creatingUIViewRoot)
        {
          // This is read before setRootViewId runs, so it still gives the view that is being
          // replaced.
          ActivityId currentViewActivityId = getViewActivityId();

          // If we are setting the view to a new view id
          boolean viewIdChanging = !(viewActivityId.equals(currentViewActivityId));

          // If the view id is the same, but the call stack to get to that view id is different
          boolean isSameViewNewContext = !viewIdChanging &&
            !(currentViewInstance.getStackEntryId().equals(lastSetViewInstance.getStackEntryId()));

          // The root view is reset both for a new view id and for the same view reached through a
          // different top stack entry.
          if (viewIdChanging || isSameViewNewContext)
          {
            String viewId = viewActivityId.getViewId();

            JsfInterface.getInstance().setRootViewId(viewId);
          }
        }

        TrainModel trainModel = TrainUtils.findCurrentTrainModel();

        if (trainModel != null)
        {
          // Keeps the current train stop in step with the view just set.
          trainModel.setCurrentTrainStop(viewActivityId);
        }
      }

      // The event is queued even when viewActivityId is null.
      queueNavigationEvent(adfcContext, lastSetViewInstance.getActivityId(), viewActivityId);
    }
  }

  public ActivityId getViewActivityId()
  {
    verifyState();

    String rootViewId = getViewId();
    TaskFlowId taskFlowDefId = null;

    // Search from the top of the stack for the first ADF page flow entry or
    // entry whose view has been reached.
    PageFlowStackEntry[] entries = getPageFlowStack().toArray(new PageFlowStackEntry[0]);
    // The loop walks from the last array element down and stops at the first ADF page flow entry
    // or entry whose view was reached. If none matches, the definition id stays null.
    for (int i = entries.length - 1; i >= 0; i--)
    {
      PageFlowStackEntry entry = entries[i];
      if ((entry.getTaskFlowDefinitionId() == null) || (entry.isViewReached()))
      {
        taskFlowDefId = entry.getTaskFlowDefinitionId();
        break;
      }
    }

    ActivityId rootViewActivityId = ViewIdUtils.viewIdToActivityId(taskFlowDefId, rootViewId);

    // Only return a valid view activity.
    if (!ViewIdUtils.isValidViewActivity(rootViewActivityId)) rootViewActivityId = null;

    return rootViewActivityId;
  }

  public void setBookmarkRedirectOutstanding(boolean outstanding)
  {
    verifyState();

    mBookmarkRedirectOutstanding = outstanding;
  }

  public boolean isBookmarkRedirectOutstanding()
  {
    verifyState();

    return mBookmarkRedirectOutstanding;
  }

  public void pushTaskFlow(AdfcContext                     adfcContext,
                           TaskFlowId                      taskFlowId,
                           TaskFlowDefinition              taskFlowDefinition,
                           ActivityId                      returnActivityId,
                           TaskFlowCall                    taskFlowCall,
                           String                          returnUrl)
  {
    verifyState();
    // Reject task flows using page fragments in the root view port unless
    // a remote app url is specified.
    if ((taskFlowCall == null || taskFlowCall.getRemoteAppUrl() == null))
    {
      // Only checked when assertions are enabled; otherwise a null definition fails on the next
      // line.
      assert (taskFlowDefinition != null);
      // A fragment-based flow is rejected only if it has at least one view activity.
      if (taskFlowDefinition.usePageFragments())
      {
        Map<ActivityId, Activity> activities = taskFlowDefinition.getActivities();
        for (Activity activity : activities.values())
        {
          if (activity.getType().equals("view"))
          {
            throw Utils.createAndLogControllerException(
              ExceptionKey.VIEWPORT_FRAGMENTS, null,
              taskFlowDefinition.getTaskFlowId().toString());
          }
        }
      }
    }
    super.pushTaskFlow(adfcContext, taskFlowId, taskFlowDefinition, returnActivityId, taskFlowCall, returnUrl);
  }


  public void setNewWindow(boolean newWindow)
  {
    verifyState();

    mNewWindow = newWindow;
  }
  
  public boolean isNewWindow()
  {
    verifyState();

    return mNewWindow;
  }

  public String getRootStateInstanceId()
  {
    verifyState();

    return mRootStateInstanceId;
  }

  public void setRootStateInstanceId(
    String rootStateInstanceId)
  {
    verifyState();

    mRootStateInstanceId = rootStateInstanceId;
  }

  public RootViewPortContextImpl getRootViewPortImpl()
  {
    verifyState();

    return this;
  }
  
  public boolean isViewBookmarkable()
  {
    verifyState();

    TaskFlowContext taskFlowContext = getTaskFlowContext();

    // Views inside a bounded task flow are not bookmarkable.
    if ((taskFlowContext != null) && (taskFlowContext.getTaskFlowId() != null))
    {
      return false;
    }
    else
    {
      ActivityId viewActivityId = getViewActivityId();

      // If the view is null, it can't be bookmarkable
      if (viewActivityId != null)
      {
        MetadataService metadataService = MetadataService.getInstance();
        Activity activity = metadataService.getActivity(viewActivityId);

        // Only a view activity with a bookmark is bookmarkable.
        if ((activity != null) && (activity.getType().equals("view")))
        {
          View view = (View)activity.getMetadataObject();

          // Only a view activity with a bookmark counts as bookmarkable.
          return (view.getBookmark() != null);
        }
      }

      return false;
    }
  }

  public void setInitializationRedirectOutstanding(
    boolean   value)
  {
    verifyState();

    mInitializationRedirectOutstanding = value;
  }

  public boolean isInitializationRedirectOutstanding()
  {
    verifyState();

    return mInitializationRedirectOutstanding;
  }

  /**
   * Sets whether or not there is a new WINDOW dialog that needs to be opened to initiate
   * taskflow execution.
   */
  public void setNewWindowDialog(
    boolean newWindowDialog)
  {
    verifyState();

    mNewWindowDialog = newWindowDialog;
  }

  /**
   * Returns true if there is a new WINDOW dialog that needs to be opened to initiate taskflow
   * execution.
   */
  public boolean isNewWindowDialog()
  {
    verifyState();

    return mNewWindowDialog;
  }

  public void setNormalRedirectOutstanding(
    boolean   isRedirectOutstanding)
  {
    // Unlike most setters here, this has no verifyState check.
    mNormalRedirectOutstanding = isRedirectOutstanding;
  }

  public boolean isNormalRedirectOutstanding()
  {
    return mNormalRedirectOutstanding;
  }

  public void queueParentActionEvent(ParentActionEvent event)
  {
    // A root view port has no parent, so the event is logged as a warning and dropped.
    LOG.warning("INVALID_ROOT_PARENT_ACTION", event.getOutcome());
  }
  
  public List<ParentActionEvent> getParentActionEvents()
  {
    // The same static list is shared by every root view port, so adding to it would affect all of
    // them.
    return EMPTY_ACTION_LIST;
  }
  
  public void clearParentActionEvents()
  {
  }

  // ---  ViewPortRequest LOCKING
  // The RootViewPort has an internal locking mechanism that records that there is a ViewPort
  // Request in progress.  If the ViewPort is a root view port, it locks itself, if it is a Dialog ViewPort
  // then the root ViewPort that backs it is locked.  The purpose of the ViewPort locking is to prevent
  // multiple View Port Requests acting on the same backing root View Port from occurring simultaneously.
  public RootViewPortContextImpl lockViewPortRequestLock(
    AdfcContext    adfcContext)
  {
    RootViewPortContextImpl resultantViewPort = null;

    // If it is a Dialog ViewPort, then lock the root ViewPort
    if (isDialogViewPort())
    {
      ViewPortContextImpl dialogParent =
        adfcContext.getControllerState().getViewPort(getDialogParentViewPortId());
      RootViewPortContextImpl rootViewPort = dialogParent.getRootViewPortImpl();

      resultantViewPort = rootViewPort.lockViewPortRequestLock(adfcContext);
    }
    else
    {
      boolean lockAcquired = false;

      if (LOG.isFine())
      {
        LOG.fine("ADFc: Attempting to acquire RootViewPort request lock on "+ getViewPortId());
      }

      // The lock is keyed by request number, so the same request is recognised as the holder.
      long currentRequestNumber = adfcContext.getRequestState().getRequestNumber();

      // When this request already holds the lock, nothing is taken and null is returned, as on a
      // timeout, but no severe message is logged.
      if (!(mViewPortRequestLock.isLockedByRequest(currentRequestNumber)))
      {
        // If we are not already holding on to the lock, then we get it.
        Long lockTimeout = (Long) ControllerConfig.getProperty(ControllerProperty.ROOT_VIEW_PORT_REQUEST_LOCK_TIMEOUT);

        // Waits at most the configured ROOT_VIEW_PORT_REQUEST_LOCK_TIMEOUT for the lock.
        lockAcquired = mViewPortRequestLock.lock(currentRequestNumber, lockTimeout);

        if (lockAcquired)
        {
          resultantViewPort = this;
        }
        else
        {
          // No Controller Exception here.  Just log an error
          Object[] messageParams = new Object[2];
          messageParams[0] = Long.toString(mViewPortRequestLock.getHoldingRequestNumber());
          messageParams[1] = mViewPortRequestLock.getAcquiredThreadName();

          LOG.severe("REQUEST_LOCK_TIMEOUT", messageParams);
        }
      }

      if (LOG.isFine())
      {
        if (resultantViewPort != null)
        {
          LOG.fine("ADFc: Successfully acquired RootViewPort request lock on "+ getViewPortId());
        }
        else
        {
          LOG.fine("ADFc: Failed to acquired RootViewPort request lock on "+ getViewPortId());
        }
      }
    }

    return resultantViewPort;
  }

  public void unlockViewPortRequestLock(long requestNumber)
  {
    if (LOG.isFine())
    {
      LOG.fine("ADFc: Attempting to release RootViewPort request lock on "+ getViewPortId());
    }

    // Release is keyed by request number, which must match the number used to lock.
    mViewPortRequestLock.unlock(requestNumber);

    if (LOG.isFine())
    {
      LOG.fine("ADFc: Successfully released RootViewPort request lock on "+ getViewPortId());
    }
  }

  boolean isRequestLockLocked()
  {
    return mViewPortRequestLock.isLocked();
  }

  /**
   * Returns a top level taskflow stack entry, or {@code null} if not found. It is not 
   * safe to hold a reference to the taskflow stack entry.
   */
  public PageFlowStackEntry getTopLevelTaskFlowStackEntry()
  {
    //get the second bottom-most entry of the stack
    return getPageFlowStack().getSecondEntry();
  }

  /**
   * Returns a top level taskflow id or {@code null} if there is no top level
   * taskflow stack entry.
   */
  public TaskFlowId getTopLevelTaskFlowId()
  {
   TaskFlowId topBounded = null; //pre-init
   //get the second bottom-most entry
   PageFlowStackEntry second = getTopLevelTaskFlowStackEntry();
   if (second != null)
   {
     topBounded = second.getTaskFlowDefinitionId();
   }
   return topBounded;
  }

  public ConcurrentHashMap<String,java.io.Serializable> getBindingStateMap()
  {
    // Created on first use when no map has been set.
    if (mBindingStateMap == null)
    {
      mBindingStateMap = new ConcurrentHashMap<String,java.io.Serializable>();
    }

    return mBindingStateMap;
  }

  void setBindingStateMap(ConcurrentHashMap<String,java.io.Serializable> bindingStateMap)
  {
      mBindingStateMap = bindingStateMap;
  }

  //-------------------------------------------------------------------------
  //                   ----- Private Methods -----
  //-------------------------------------------------------------------------
  
  private void initialize(AdfcContext adfcContext)
  {
    // Create the default initial state
    PageFlowStack taskFlowStack = getPageFlowStack();
    
    // The initial entry is pushed with all-null arguments, so the stack is never empty after
    // construction.
    taskFlowStack.push(adfcContext, null, null, null, null);

    // Initialize the DCFrame to which our binding containers are attached
    // Grab the entry for this task flow
    PageFlowStackEntry stackEntry = taskFlowStack.peek();
    // Get the frame name
    String frameName = taskFlowStack.peek().getInstanceToken();
    // Get an instance of the model to create a frame with the given name with no parent
    AdfmInterface model = AdfmInterface.getInstance();
    // The root frame is named by the entry's instance token and has no parent or owning task flow.
    DCFrame newFrame = model.createDCFrame(adfcContext, frameName, null, null);
    // Store our new frame in the task flow stack entry
    stackEntry.setDCFrame(newFrame);
    // Set the DCFrameCreated flag
    stackEntry.setDCFrameCreated(true);

    // Now that our initial task flow stack entry is set up, set our attributes
    mRootStateInstanceId = stackEntry.getPageFlowScopeStack().peek(adfcContext).getStateInstance().getInstanceId();
  }

  //-------------------------------------------------------------------------
  //                   ----- Private Data -----
  //-------------------------------------------------------------------------
  private static final long serialVersionUID = 5L;

  private boolean mInitializationRedirectOutstanding = false;
  private boolean mBookmarkRedirectOutstanding = false;
  private boolean mNormalRedirectOutstanding = false;
  /**
   * A new root view port starts out marked as a new window.
   */
  private boolean mNewWindow = true;

  private String mRootStateInstanceId;
  
  // Set to true when a NEW WINDOW dialog must be opened to start the task flow.
  private boolean mNewWindowDialog = false;

  // Holds and mediates RootViewPort request locking - i.e. cross-request time-based locking
  private RequestLock mViewPortRequestLock = new RequestLock();
  
  private ConcurrentHashMap<String,java.io.Serializable> mBindingStateMap = null;

  // Returned as the parent action events of the root view port
  @CodeSharingSafe("MutableStaticField")
  private static final List<ParentActionEvent> EMPTY_ACTION_LIST = new LinkedList<ParentActionEvent>();

  //-------------------------------------------------------------------------
  //                      ----- Static Data -----
  //-------------------------------------------------------------------------
  private static final ADFLogger LOG = LogUtils.createADFLogger(RootViewPortContextImpl.class);
}
