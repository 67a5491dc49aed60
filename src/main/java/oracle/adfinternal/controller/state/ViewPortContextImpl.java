package oracle.adfinternal.controller.state;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.adf.controller.AdfcIllegalArgumentException;
import oracle.adf.controller.AdfcUnsupportedOperationException;
import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowContext;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.binding.BindingUtils;
import oracle.adf.controller.internal.NavigationEvent;
import oracle.adf.controller.internal.NavigationListener;
import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adf.controller.internal.security.AuthenticationRequiredException;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.DataControlScopeType;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.security.AuthorizationException;
import oracle.adf.share.ADFContext;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.activity.TaskFlowReturnActivityLogic;
import oracle.adfinternal.controller.savepoint.SavePointImpl;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.StateUtils;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.ViewIdUtils;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;
import oracle.javatools.annotations.Concealed;

/**
 * Base state of a view port: a page flow stack, child view ports indexed both by view port id and
 * by client id, a view scope key, and navigation events queued for delivery.
 */
@Concealed("Unsupported. Do not use.  Contact development")
public abstract class ViewPortContextImpl implements ViewPortContextFwk,
                                                     Serializable
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ViewPortContextImpl.class);

  /**
   * Logic used to abandon the task flows of this view port when it is released.
   */
  @CodeSharingSafe("MutableStaticField")
  private static final TaskFlowReturnActivityLogic
    TASK_FLOW_RETURN_LOGIC = new TaskFlowReturnActivityLogic();

  
  /**
   * Unique view port id, distinct from any other id within its session
   */
  private String mViewPortId;
  
  /**
   * Unique client id, used to retrieve the view port via the EL
   */
  private String mClientId;

  /**
   * Reference to a PageFlowStack instance for the view port.  Set to null
   * once the view port has been released.
   */
  private PageFlowStack mPageFlowStack;

  /**
   * Child view ports keyed by their view port id.
   */
  private Map<String, ViewPortContextImpl> mChildViewPortsByViewPortId =
    new ConcurrentHashMap<String, ViewPortContextImpl>(4, 0.75F, 2);

  /**
   * Child view ports keyed by their client id.
   */
  private Map<String, ViewPortContextImpl> mChildViewPortsByClientId =
    new ConcurrentHashMap<String, ViewPortContextImpl>(4, 0.75F, 2);

  /*
   * Representation of activity id associated with the current view port
   * when processing is complete.  This is used to persist the activity
   * id from the end of a request, only in the case that it is different
   * than the ones derived from processing.
   */
  private ActivityId mFinalActivityId;

  /**
   * An initialized set of navigation listeners, registered as part
   * of the processing of this request.
   */
  private Set<NavigationListener> mNavigationListeners = new HashSet<NavigationListener>();
  
  /**
   * A list of navigation events, each one indicating a navigation
   * activity that may cause listeners to be notified.
   */
  private List<NavigationEvent> mNavigationEvents = new LinkedList<NavigationEvent>();

  /**
   * The dialog request associated with this view port, or null.
   */
  private DialogRequest mDialogRequest = null;
  
  /**
   * Local cache for exception data associated with the page instance for this state.
   */
  private Exception mException = null;

  /** 
   * Used to determine if ViewPortContext is queued for release
   */
  private boolean mQueuedForRelease = false;

  /**
   * Used to determine if ViewPortContext is released, and to help throw
   * exceptions associated with use of a released object.
   */
  private boolean mReleased = false;

  /**
   * The view scope key associated with this view port. 
   */
  private String mViewScopeKey = null;

  /**
   * Represents a cache for physical URIs to improve performance, mitigating
   * the need to interact with binding resources when it isn't necessary.
   */
  private URICache mURICache = new URICache();

  /**
   * Set through setDialogViewPort. When true, setCurrentStateInstance also accepts calls from
   * ancestors of this view port.
   */
  private boolean mDialogViewPort = false;

  /**
   * Set once a view activity has been reached in this view port.
   */
  private boolean mHasViewBeenDisplayed = false;
  
  /**
   * Helps to contain additional diagnostic information that spans across
   * several components in the simple stack (Error Handler is an example of one)
   */
  private transient Map<String, String> mDiagInfo = null;

  /**
   * This is the stored global serialization mode flag.
   */
  private SerializationMode mSerializationMode;
    
  /**
   * The page flow stack is created with the same token generator that supplied the view port id.
   */
  protected ViewPortContextImpl(AdfcContext adfcContext,
                                TokenGenerator generator,
                                String clientId)
  {
    mViewPortId = generator.getNext();
    mClientId = clientId;
    mPageFlowStack = new PageFlowStack(this, generator);
    // resetViewScope builds the ViewScope from mViewPortId, so the id must be assigned first.
    // mViewScopeKey is still null here, so no old scope is removed.
    resetViewScope(adfcContext, null);
    mSerializationMode = adfcContext.getControllerState().getSerializationMode();
  }

  /**
   * Guard at the top of most methods: after release it throws ControllerException with
   * OBJECT_ALREADY_RELEASED. isReleased, isDialogViewPort, hasViewBeenDisplayed and the
   * queued-for-release accessors skip it, so they stay usable afterwards.
   */
  protected final void verifyState()
  {
    if (mReleased)
    {
      throw new ControllerException(
        ExceptionKey.OBJECT_ALREADY_RELEASED,
        null,
        new Object[]{this.getClass().getName()});
    }  
  }
 
  public boolean isReleased()
  {
    return mReleased;
  }
  
  public TaskFlowContext getTaskFlowContext()
  {
    verifyState();
    
    PageFlowStackEntry entry = getPageFlowStack().peek();
    return new TaskFlowContextImpl(entry);
  }

  public boolean isEmpty()
  {
    PageFlowStack stack = getPageFlowStack();
    if (stack.size() == 0)
      return true;
    else
      return false;
  }

  public Exception getExceptionData()
  {
    verifyState();
    return mException;
  }

  public void setException(Exception exception)
  {
    verifyState();
    mException= exception;
  }

  public void clearException()
  {
    verifyState();
    mException= null;
  }

  /**
   * Returns the unique identifier of this view port.  
   */
  @Override
  public String getViewPortId()
  {
    return mViewPortId;
  }

  /**
   * Returns the client id for this view port, or null if not set.
   */
  @Override
  @Concealed("Unsupported. Do not use.  Contact development")
  public String getClientId()
  {
    return mClientId;
  }

  /**
   * Returns the client ids of the child view ports.
   */
  public Collection<String> getChildViewPortClientIds()
  {
    // Returns the live key set of a ConcurrentHashMap, so later additions and removals show
    // through and iteration does not fail on concurrent change.
    return mChildViewPortsByClientId.keySet();
  }

  /**
   * Returns the view port ids of the child view ports.
   */
  public Collection<String> getChildViewPortIds()
  {
    return mChildViewPortsByViewPortId.keySet();
  }

  /**
   * Immediate children are searched by client id first, then each child is searched recursively;
   * the first hit wins. A null client id returns null without any search.
   */
  public ViewPortContextFwk getChildViewPortByClientId(String clientId)
  {
    verifyState();

    ViewPortContextFwk viewPort = null;
    if (clientId != null)
    {
      // first lookup the clientId in the immediate children
      viewPort = mChildViewPortsByClientId.get(clientId);
      
      // if not found, try descendants (depth-first)
      if (viewPort == null)
      {
        Collection<ViewPortContextImpl> kids = mChildViewPortsByViewPortId.values();
        for (ViewPortContextImpl child : kids)
        {
          viewPort = child.getChildViewPortByClientId(clientId);
          if (viewPort != null)
            break;
        }
      }
    }
    return viewPort;
  }

  @Deprecated
  public void setSavePointTimeToLive(long timeInSeconds)
  {
    verifyState();
    
    ControllerContext.getInstance().getSavePointManager().setSavePointTimeToLive(timeInSeconds);
  }

  /**
   * Sets the view port id.
   * @param viewPortId
   */
  protected void setViewPortId(String viewPortId)
  {
    verifyState();
    
    mViewPortId = viewPortId;
  }

  /**
   * Reads the exception of the request's current view port, which may be a different view port
   * from this one.
   */
  public boolean isExceptionPresent()
  {
    verifyState();
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    return (viewPort.getExceptionData() != null);
  }

  public LinkedHashMap<String, ControlFlowCase> getActionCases()
  {
    verifyState();
    
    LinkedHashMap<String, ControlFlowCase> outcomes = 
      new LinkedHashMap<String, ControlFlowCase>();

    PageFlow pageFlow = StateUtils.getCurrentPageFlow(this);
    String viewId = this.getViewId();
    
    // With no view id there is no current view, so an empty map is returned before any rules are
    // read.
    if (viewId == null)
      return outcomes;
    
    Map<ActivityId, ? extends ControlFlowRule> rules =
      pageFlow.getControlFlowRules();

    List<ControlFlowRule> matchingRules = new ArrayList<ControlFlowRule>();

    TaskFlowContext tc = this.getTaskFlowContext();
    
    TaskFlowId taskFlowId = null;
    if (tc != null)
    {
      taskFlowId = tc.getTaskFlowId();
    }
    
    // first go with a non-wildcard largest match
    ActivityId id = ViewIdUtils.viewIdToActivityId(taskFlowId, viewId);
    ControlFlowRule match = rules.get(id);
    if (null != match)
    {
      // get largest activity id
      matchingRules.add(match);
    }

    // now start trying wildcards for partial match
    String localId = id.getLocalActivityId();
    // For a local id of "abc" the loop tries "*", "a*", "ab*" and "abc*", from the shortest prefix
    // to the longest. i runs up to the full length, so the whole id followed by "*" is tried too.
    for (int i = 0; i <= localId.length(); i++) 
    {
      String wildcard = localId.substring(0, i) + "*";
      match = rules.get(new ActivityId(taskFlowId, wildcard));
      if (null != match)
      {
        matchingRules.add(match);
      }
    }

    // putAll keeps an outcome at the position where it was first inserted but takes the value from
    // the last put. A case from a longer wildcard therefore replaces a case with the same outcome
    // from a shorter wildcard or from the exact rule.
    for (ControlFlowRule rule : matchingRules)
    {
       Map<String, ControlFlowCase> cases = rule.getOutcomeOnlyCases();
       if (cases.size() > 0)
       {
          outcomes.putAll(cases);
       }
    }

    return outcomes;
  }

  /**
   * Sets the (original) ActivityId associated with this
   * view port at the end of processing for this request.
   * This is a snap shot of the current activity id prior
   * to synchronization with the view port state.
   * @param finalActivityId
   */
  public void setFinalActivityId(ActivityId finalActivityId)
  {
    verifyState();
    mFinalActivityId = finalActivityId;
  }

  /**
   * Returns the ActivityId associated with this view port
   * at the end of processing for this request.  See
   * #setFinalActivityId.
   * @return
   */
  public ActivityId getFinalActivityId()
  {
    verifyState();
    return mFinalActivityId;
  }

  // Internal use only - not part of external API
  Map<String, ViewPortContextImpl> getChildViewPorts()
  {
    verifyState();
    return mChildViewPortsByViewPortId;
  }

  public abstract RootViewPortContextImpl getRootViewPortImpl();

  /**
   * Adds the specified child view port to the receiver.  It is
   * the responsibility of the caller to ensure that when this
   * view port is removed, that the corresponding removeChildViewPort
   * method has been invoked to manage cleanup.
   * @param child
   */
  void addChildViewPort(ViewPortContextImpl child)
  {
    verifyState();
    
    if (child != null)
    {
      mChildViewPortsByViewPortId.put(child.getViewPortId(),
                                      child);

      String clientId = child.getClientId();
      if (clientId != null)
        mChildViewPortsByClientId.put(clientId,
                                      child);
    }
  }

  /**
   * Removes the specified child view port from the receiver.
   * @param child
   */
  void removeChildViewPort(ViewPortContextImpl child)
  {
    verifyState();

    if (child != null)
    {
      mChildViewPortsByViewPortId.remove(child.getViewPortId());

      String clientId = child.getClientId();
      if (clientId != null)
        mChildViewPortsByClientId.remove(clientId);
    }
  }

  /**
   * Sets the view activity of the current PageFlowStackEntry from the given
   * local id.  Only allowed in the invoke application phase, and the id must
   * identify a valid view activity.
   * @param localId The local id of the activity within the task flow.
   */
  public void setViewId(String localId)
  {
    verifyState();
    
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    RequestState reqState = adfcContext.getRequestState();
    if (reqState.isInvokeApplicationPhase())
    {
      TaskFlowId taskFlowId = 
        getPageFlowStack().peek().getTaskFlowDefinitionId();
      ActivityId activityId = new ActivityId(taskFlowId,
                                             ViewIdUtils.normalizeViewId(localId));
      if (ViewIdUtils.isValidViewActivity(activityId))
      {
        setViewActivityId(adfcContext,
                          activityId);
      }
      else
      {
        throw new AdfcIllegalArgumentException(ExceptionKey.INVALID_VIEW_ID,
                                               null,
                                               new Object[]{localId});
      }
    }
    else
    {
      throw new AdfcUnsupportedOperationException(ExceptionKey.INVALID_SET_VIEW_ID_PHASE);
    }    
  }

  /**
   * Sets the activity id associated with the current view within the currently
   * active task flow identified by CurrentStateInstance.
   * 
   * @param adfcContext
   * @param activityId
   */
  public abstract void setViewActivityId(AdfcContext adfcContext,
                                         ActivityId activityId);

  /**
   * Sets the activity id that represents the javax.servlet.forward.servlet_path
   * during pre-render.  This is distinct from the view activity id.
   * 
   * @param adfcContext
   * @param activityId
   */
  public abstract void setSubmittedActivityViewId(AdfcContext adfcContext,
                                                  ActivityId activityId);

  /**
   * Returns the activity id for the current view for the currently active
   * task flow, or <code>null</code> if the activity has not been established.
   * @return
   */
  @Override
  public abstract ActivityId getViewActivityId();

  /**
   * Performs a redirect to the specified activity.
   *
   * @param adfcContext The Active AdfcContext instance.
   * @param activityId The id of the activity to redirect to.
   */
  public abstract void redirect(AdfcContext adfcContext,
                                ActivityId activityId);

  /**
   * Queues a redirect to the specified activity.
   *
   * @param adfcContext The Active AdfcContext instance.
   * @param activityId The id of the activity to redirect to.
   */
  public abstract void queueRedirect(AdfcContext adfcContext,
                                     ActivityId activityId);

  /**
   * Performs a redirect to the specified URL.
   *
   * @param url The URL to redirect to.
   */
  public abstract void redirectToUrl(String url);

  /**
   * Returns the ActivityId associated with this request from
   * the javax.servlet.forward.servlet_path.
   * 
   * @param adfcContext
   * @return
   */
  public abstract ActivityId getSubmittedActivityId(AdfcContext adfcContext);
  
  /**
   * Sets the bookmark redirect outstanding state for the current view port.
   * 
   * @param bookmarkRedirectOutstanding
   */
  public abstract void setBookmarkRedirectOutstanding(boolean bookmarkRedirectOutstanding);
  
  /**
   * Returns <code>true</code> if there is an outstanding bookmark redirect
   * for the current view port.
   * 
   * @return
   */
  public abstract boolean isBookmarkRedirectOutstanding();
  
  /**
   * Sets the current StateInstance for the receiver in the current
   * request by updating the RequestState instance associated with
   * the AdfcContext.
   * @param adfcContext
   * @param state
   */
  public void setCurrentStateInstance(AdfcContext adfcContext, StateInstance state)
  {
    verifyState();
    
    RequestState requestState = adfcContext.getRequestState();
    // Allow the current state instance to be set if any of the following conditions exist
    // 1. There is no current view port for this request
    // 2. The current view port for this request is this view port
    // 3. The current view port is a dialog view port and this view port is an ancestor to the dialog view
    //    port.
    ViewPortContextImpl currentViewPort = adfcContext.getCurrentViewPort();
    // Ids are compared by value. When none of the conditions holds, nothing is set and no error is
    // raised.
    if ((currentViewPort == null) || 
        currentViewPort.getViewPortId().equals(getViewPortId()) ||
        (currentViewPort.isDialogViewPort() && currentViewPort.isAncestor(this)))
    {
      requestState.setCurrentStateInstance(state);
    }  
  }
  
  /**
   * Returns <code>true</code> if the specified viewPort is an ancestor of this view port
   * @param viewPort
   * @return
   */
  private boolean isAncestor(ViewPortContextFwk viewPort)
  {
    // Walks up through getParentViewPort, comparing ids. A view port is not its own ancestor, and
    // the recursion is as deep as the nesting.
    boolean result = false;
    
    if (viewPort != null)
    {
      ViewPortContextImpl myParent = (ViewPortContextImpl)getParentViewPort();
      if (myParent != null)
      {
        if (myParent.getViewPortId().equals(viewPort.getViewPortId()))
        {
          result = true;
        }
        else
        {
          result = myParent.isAncestor(viewPort);
        }  
      }  
    }
    
    return result;
  }

  /**
   * Returns the StateInstance associated with the receiver.
   * @param adfcContext
   * @return
   */
  public StateInstance getCurrentStateInstance(AdfcContext adfcContext)
  {
    // Returns null for an empty stack; otherwise the state held by the top entry's page flow
    // scope.
    verifyState();
    
    StateInstance state = null;
    PageFlowStack pfStack = getPageFlowStack();
    if (pfStack.size() > 0)
    {
      state = pfStack.peek().getPageFlowScope(adfcContext).getStateInstance();
    }
    return state;
  }

  public boolean isViewReachedInPageFlow()
  {
    verifyState();
    
    boolean result = false;
    PageFlowStack stack = getPageFlowStack();
    if (stack.size() > 0)
    {
      result = stack.peek().isViewReached();  
    }  
    return result;
  }

  /**
   * mHasViewBeenDisplayed only ever turns on; passing false clears the entry's flag but not the
   * view port's.
   */
  public void setViewReachedInPageFlow(boolean viewReached)
  {
    verifyState();
    
    getPageFlowStack().peek().setViewReached(viewReached);
    mHasViewBeenDisplayed |= viewReached;
  }

  public boolean isActivityTypeSupported(String activityType)
  {
    return true;
  }

  /**
   * The calling view is captured from the entry about to be covered before the push, and
   * popTaskFlow restores it. It is null when that entry has not reached a view yet, and popping
   * then leaves the view activity alone.
   */
  public void pushTaskFlow(AdfcContext adfcContext,
                           TaskFlowId taskFlowId,
                           TaskFlowDefinition taskFlowDefinition,
                           ActivityId taskFlowCallActivityId,
                           TaskFlowCall taskFlowCall,
                           String returnUrl)
  {
    verifyState();
    
    PageFlowStack pageFlowStack = getPageFlowStack();

    PageFlowStackEntry parent = null;
    if (pageFlowStack.size() > 0)
    {
      parent = pageFlowStack.peek();
    }

    ActivityId callingViewActivityId = null;

    boolean hasViewBeenReached = isViewReachedInPageFlow();
    if (hasViewBeenReached) // view has been reached in the current PageFlowStackEntry
    {
      callingViewActivityId = getViewActivityId();
    }

    // push new page flow context under the calling view activity
    PageFlowStackEntry entry = pageFlowStack.push(adfcContext,
                                                  taskFlowId,
                                                  taskFlowCallActivityId,
                                                  returnUrl,
                                                  callingViewActivityId);

    // Create the train model
    entry.setTrainModel(createTrainModel(taskFlowDefinition, parent));
  }

  /**
   * Creates a train model based upon the metadata for the taskflow definition
   * and the parent page flow stack entry.  A train model is only created if
   * the taskflow definition is configured as a train.
   * 
   * @param taskFlowDefinition
   * @param parent
   * @return
   */
  private TrainModel createTrainModel(TaskFlowDefinition taskFlowDefinition, PageFlowStackEntry parent)
  {
    // A train model is created only for a train definition; it nests in the parent entry's train
    // when a parent exists. A null or non-train definition gets no train model even if the parent
    // has one.
    TrainModel result = null;
    
    if (taskFlowDefinition != null)
    {
      TrainModel parentTrain = null;
      if (taskFlowDefinition.isTrain())
      {
        if (parent != null)
        {
          parentTrain = parent.getTrainModel();
        }
        
        result = new TrainModel(taskFlowDefinition,
                                parentTrain);
      }
    }
    
    return result;
  }

  /**
   * Order: pop the entry and mark it completed, restore the calling view, then drop the save
   * point. The completed listeners fire before removal, so the save point can still be found while
   * they run. A save point id whose save point no longer exists is skipped silently.
   */
  public ActivityId popTaskFlow(AdfcContext adfcContext, String outcome, boolean reentryAllowed)
  {
    verifyState();
    
    PageFlowStackEntry entry = getPageFlowStack().pop(adfcContext);
    entry.setTaskFlowStatus(TaskFlowStatus.COMPLETED);
    entry.setOutcome(outcome);
    entry.setReentryAllowed(reentryAllowed);

    ActivityId callingViewActivityId = entry.getCallingViewActivity();

    if (null != callingViewActivityId)
    {
      // switch to new view activity
      setViewActivityId(adfcContext, callingViewActivityId);
    }

    // Remove any save point associated with the completed task flow
    String savePointId = entry.getSavePointId();
    if (savePointId != null)
    {
      SavePointManagerImpl mgr = (SavePointManagerImpl)ControllerContext.getInstance().
        getSavePointManager();
      SavePointImpl savePoint = mgr.getSavePoint(savePointId);
      if (savePoint != null)
      {
        // Fire a task flow completed event, then remove the save point.
        mgr.notifyTaskFlowCompletedListeners(savePointId, savePoint.getTaskFlowId());
        mgr.removeSavePoint(savePointId);
      }
    }

    return callingViewActivityId;
  }
 
  /**
   * Returns the page flow stack associated with the receiver.
   * @return The PageFlowStack instance associated with the task.
   */
  public PageFlowStack getPageFlowStack()
  {
    verifyState();
    
    return mPageFlowStack;
  }

  /**
   * Returns the total number of snapshots associated with this view port, which
   * includes snapshots associated with child view ports.
   * @return
   */
  public int getPageFlowStackSnapshotCount()
  {
    int count = mPageFlowStack.getSnapshotCount();
    Collection<ViewPortContextImpl> children = mChildViewPortsByViewPortId.values();
    for (ViewPortContextImpl child : children)
    {
      count += child.getPageFlowStackSnapshotCount();
    }
    return count;
  }

  /**
   * Public entry point API to obtain the page flow scope map associated
   * with the current view port and current PageFlowStackEntry.
   */
  public PageFlowScope getPageFlowScopeMap(AdfcContext adfcContext)
  {
    verifyState();
    return getPageFlowStack().peek().getPageFlowScope(adfcContext);
  }

  /**
   * Entries are visited in stack iterator order. The first critical entry that is neither
   * unbounded nor a remote call is returned; otherwise null.
   */
  private PageFlowStackEntry getCriticalEntry()
  {
    verifyState();
    Iterator<PageFlowStackEntry> it = getPageFlowStack().getStackIterator();
    while (it.hasNext())
    {
      PageFlowStackEntry entry = it.next();
      // skip unbounded and remote task flow call entries, otherwise
      // check the criticality of the remaining PageFlowStackEntry types
      if (!entry.isAdfPageFlow() && !entry.isRemoteTaskFlowCall())
      {
        if (entry.isCritical())
        {
          return entry;
        }
      }
    }
    return null;
  }

  public void addNavigationListener(NavigationListener listener)
  {
   verifyState();
   
   mNavigationListeners.add(listener);
  }

  public void removeNavigationListener(NavigationListener listener)
  {
    verifyState();
    
    mNavigationListeners.remove(listener);
  }

  public Collection<NavigationListener> getNavigationListeners()
  {
    verifyState();
    
    return Collections.unmodifiableCollection(mNavigationListeners);
  }

  /**
   * Returns the maximum number of snapshots allowed for the current receiver
   * and any child view ports.
   * @return
   */
  protected abstract int getMaxSnapshots();

  /**
   * Delegates to the page flow stack associated with the receiver
   * to disconnect any snapshots that are in excess of the max value
   * identified by getMaxSnapshots().
   */
  protected void expireSnapshots(AdfcContext adfcContext, ControllerState state)
  {
    // Reads mReleased directly instead of calling verifyState, so a released view port and its
    // children are skipped instead of throwing.
    if (!mReleased)
    {
      if (mPageFlowStack != null)
      {
        int maxSnapshots = getMaxSnapshots();
        mPageFlowStack.expireSnapshots(adfcContext,
                                       state,
                                       maxSnapshots);
      }
      if (mChildViewPortsByViewPortId != null)
      {
        Collection<ViewPortContextImpl >children =
          mChildViewPortsByViewPortId.values();
        for (ViewPortContextImpl  child : children)
        {
          child.expireSnapshots(adfcContext, state);
        }
      }
    }
  }

  /**
   * Returns the window id associated with the window instance
   * the receiver is associated with.
   * @return
   */
  public abstract String getWindowId();
  
  /**
   * Steps run in a fixed order. First clear the view activity (non-root only), then flush the
   * queued navigation events while the listeners and the stack are still intact. Then release the
   * children through ControllerState, abandon the task flows, release the stack and drop the view
   * scope. mReleased is set in finally, so a failure partway through still leaves this view port
   * unusable.
   */
  public void release(AdfcContext adfcContext)
  {
    try
    {
      if (LOG.isFine())
        LOG.fine("VIEW_PORT_RELEASE", getViewPortId());

      if (!isRootViewPort())
        setViewActivityId(adfcContext, null);
      
      //
      // Deliver any navigation events to listeners before releasing the state.
      //
      deliverNavigationEvents(adfcContext);

      ControllerState controllerState = adfcContext.getControllerState();

      // Release any child view port references
      if (mChildViewPortsByViewPortId.size() > 0)
      {
        // The children are copied so the loop walks a fixed set even if releasing a child changes
        // the map.
        List<ViewPortContextImpl> children =
          new ArrayList<ViewPortContextImpl>(mChildViewPortsByViewPortId.values());
        
        for (ViewPortContextImpl child : children)
        {
          controllerState.releaseViewPort(child.getViewPortId());
        }
      }
      
      // Abandon the task flows on the stack, from the top down,
      // stopping after the unbounded task flow entry
      while (mPageFlowStack.size() > 0)
      {
        // The entry with no task flow definition id is the unbounded flow. It is abandoned but not
        // popped, so mPageFlowStack.release still sees it.
        PageFlowStackEntry entry = mPageFlowStack.peek();
        TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, entry); 
        if (entry.getTaskFlowDefinitionId() == null)
        {
          break;
        }
        mPageFlowStack.pop(adfcContext);
      }      
      
      // Release page flow stack references
      mPageFlowStack.release(adfcContext, controllerState);
      // From here on, code that reads mPageFlowStack without going through verifyState sees null.
      mPageFlowStack = null;

      // Release view scope
      adfcContext.getSessionBasedScopes().removeScope(mViewScopeKey);
    }
    finally
    {
      mReleased = true;
    }
  }
  
  /**
   * Releases the page flow stack of this view port without modifying
   * the ControllerState.  Any exception is logged.
   */
  void destroy(AdfcContext adfcContext)
  { 
    // Unlike release, it leaves mReleased, the child view ports and the view scope untouched, and
    // it logs and swallows any exception.
    try
    {
      ControllerState controllerState = adfcContext.getControllerState();
      mPageFlowStack.release(adfcContext, controllerState);
    }
    catch(Exception e)
    {
      LOG.warning(e);
    }
  }  

  /**
   * Resets the view scope for the new activity id and, if navigation
   * listeners are registered, queues a navigation event for subsequent
   * delivery.
   * 
   * @param adfcContext
   * @param oldActivityId
   * @param newActivityId
   */
  protected void queueNavigationEvent(AdfcContext adfcContext,
                                      ActivityId oldActivityId, 
                                      ActivityId newActivityId)
  {
    // Events are queued only while at least one listener is registered. A listener added later
    // never sees earlier navigations.
    verifyState();
    
    // reset the view scope for the new activity id
    resetViewScope(adfcContext, newActivityId);

    if (mNavigationListeners.size() > 0)
    {
      NavigationEvent event = new NavigationEventImpl(oldActivityId, newActivityId);
      mNavigationEvents.add(event);
    }

    //
    // Once a view activity is set, track that a view has been displayed
    // in this view port.
    //
    if (!mHasViewBeenDisplayed && (newActivityId != null))
      mHasViewBeenDisplayed = true;
    
    //
    // If the old activity id is the same as the new one, release the
    // binding container associated with that view.
    //
    if ((oldActivityId != null) && (newActivityId != null))
    {
      // Navigating to the same view activity releases that view's binding container, found by its
      // physical page URI.
      if (oldActivityId.equals(newActivityId))
      {
        String path = oldActivityId.getViewId();
        // resetViewScope has already reset the URI cache for newActivityId, so this lookup goes to
        // the metadata and may refill the cache.
        path = getPhysicalURI(path);
        AdfmInterface.getInstance().
          releaseBindingContainer(this, path);
      }
    }  
  }

  /**
   * Resets the view scope so that a new empty view scope is in place with the
   * specified view activity id.  The old view scope is removed.
   * 
   * @param adfcContext
   * @param activityId
   */
  private void resetViewScope(AdfcContext adfcContext, ActivityId activityId)
  {
    // The old scope is removed before the new one is added, and the new scope's session key
    // becomes mViewScopeKey. The URI cache is then reset to the new view id so a page URI cached
    // for the previous view is not returned.
    SessionBasedScopes sessionScopes = adfcContext.getSessionBasedScopes();

    ViewScope viewScope = getViewScope(adfcContext);
    if (viewScope != null)
    {
      if (LOG.isFine())
        LOG.fine("ADFc: releasing viewScope for view '" + viewScope.getViewActivityId() + "'");
      sessionScopes.removeScope(viewScope);
    }
    
    // set the session based scopes for the current view for the new activity id
    viewScope = new ViewScope(mViewPortId, activityId);
    sessionScopes.addScope(viewScope);
    mViewScopeKey = viewScope.getSessionKey();
    
    // New viewScope and activityId were just set so the physical uri cache must be 
    // flushed.
    clearPhysicalUriCache(activityId);
    
    if (LOG.isFine())
      LOG.fine("ADFc: created viewScope for view '" + activityId + "' with key '" + mViewScopeKey + "'");
  }    
    
  /**
   * Delivers queued navigation events, first for the active child view ports,
   * then to the listeners of this view port.
   */
  public void deliverNavigationEvents(AdfcContext adfcContext)
  {
    // Child events are delivered first, with each child made current while its own events go out;
    // then this view port's queue is delivered. The finally restores this view port as current
    // even if a child throws.
    verifyState();
    
    try
    {
      if (mChildViewPortsByViewPortId.size() > 0)
      {
        ControllerState state = adfcContext.getControllerState();
        try
        {
          // Children queued for release or already released are skipped.
          for (ViewPortContextImpl childViewPort : mChildViewPortsByViewPortId.values())
          {
            // only notify view ports that are active
            if (!childViewPort.isQueuedForRelease() &&
                !childViewPort.isReleased())
            {
              // make the child the current view port while its events are delivered
              state.setCurrentViewPort(adfcContext, childViewPort.getViewPortId());
              childViewPort.deliverNavigationEvents(adfcContext);
            }
          }
        }
        finally
        {
          // restore this view port as the current view port
          state.setCurrentViewPort(adfcContext, this.getViewPortId());
        }
      }
      
      // Keep looping until the queue is empty.  This should account
      // for any navigation events queued from the processing of the
      // listeners
      while (mNavigationEvents.size() > 0)
      {
        // The queue is copied and cleared before any listener runs, so a listener may queue more
        // events; the outer while loop delivers them in a later round. The listeners are copied
        // for each event, so a listener may add or remove listeners during notify.
        List<NavigationEvent> navEvents = new ArrayList<NavigationEvent>(mNavigationEvents);
        mNavigationEvents.clear();
        for (NavigationEvent event : navEvents)
        {
          List<NavigationListener> navListeners =
            new ArrayList<NavigationListener>(mNavigationListeners);
          for (NavigationListener listener : navListeners)
          {
            try
            {
              listener.notify(event);
            }
            catch (Exception exp)
            {
              // A failing listener is logged and the remaining listeners still run.
              LOG.warning("EXCEPTION_NAVIGATION_LISTENER", exp);
            }
          }
        }
      }
    }
    finally
    {
      // If an exception escapes, the events not yet delivered are dropped rather than kept for the
      // next call.
      mNavigationEvents.clear();
    }
  }

  /**
   * Sets the dialog request associated with this view port.
   * @param dialogRequest
   */
  public void setDialogRequest(DialogRequest dialogRequest)
  {
    verifyState();
    
    mDialogRequest = dialogRequest;
  }

  /**
   * Returns the dialog request or <code>null</code> if not set.
   */
  public DialogRequest getDialogRequest()
  {
    verifyState();
    
    return mDialogRequest;
  }

  public TaskFlowId getInitialTaskFlowId()
  {
    verifyState();
    
    return mPageFlowStack.getInitialTaskFlowId();
  }
    
  /**
   * An empty stack does nothing; a top entry with no DCFrame only logs a warning.
   */
  public void makeCurrent(AdfcContext adfcContext)
  {
    verifyState();
    
    PageFlowStack pfStack = getPageFlowStack();
    if (pfStack.size() > 0)
    {
      PageFlowStackEntry entry = pfStack.peek();
      DCFrame frame = entry.getDCFrame();
      if (frame != null)
      {
        frame.makeCurrent(adfcContext);
      }
      else
      {
        LOG.warning("MISSING_MODEL_CONTEXT");
      }  
    }
  }

  /**
   * Clears the current physical URI cache, to ensure that the next call
   * to getPhysicalURI will cause the activity/physical URI mapping cache
   * to be rebuilt.
   */
  private void clearPhysicalUriCache(ActivityId viewActivityId)
  {
    mURICache.reset(viewActivityId);
  }
  
  /**
   * Returns the physical URI for a given view id associated with the current
   * view port.
   */
  public String getPhysicalURI(String viewId)
  {
    // On a cache miss, viewId is mapped to an activity of the top task flow. A view activity
    // yields its page name; any other activity type throws INVALID_VIEW_ID. An unknown activity or
    // an empty stack returns viewId unchanged.
    verifyState();

    String physicalViewId = viewId;
    String cachedUri = mURICache.getPhysicalURI(viewId);
    
    if (cachedUri != null)
    {
      physicalViewId = cachedUri;
    } 
    else 
    {
      // Not cached: look up the page name from the view activity metadata
      String pageUri = null;
      PageFlowStack pfStack = getPageFlowStack();
      if (pfStack.size() > 0)
      {
        TaskFlowId taskFlowId = 
          pfStack.peek().getTaskFlowDefinitionId();

        ActivityId id = ViewIdUtils.viewIdToActivityId(taskFlowId, viewId);
        if (id != null)
        {
          Activity activity = MetadataService.getInstance().getActivity(id);
          if (activity != null) 
          { 
            if (activity.getType().equals("view"))
            {
              View metadata = (View)activity.getMetadataObject();
              pageUri = metadata.getPageName();
              physicalViewId = pageUri;
            }
            else
            {
              throw new AdfcIllegalArgumentException(ExceptionKey.INVALID_VIEW_ID,
                                                     null,
                                                     new Object[]{viewId});
            }
          }
        }
      }
      // Called even when pageUri is null or when viewId is not the one named by the last reset;
      // store ignores both cases.
      mURICache.store(viewId, pageUri);                
    }

    return physicalViewId;
  }

  /**
   * Queues a ParentActionEvent for subsequent processing.
   * @param event
   */
  public abstract void queueParentActionEvent(ParentActionEvent event);
  
  /**
   * Returns the list of outstanding ParentActionEvent
   * instances to be processed.
   * @return
   */
  public abstract List<ParentActionEvent> getParentActionEvents();
  
  /**
   * Clears the list of parent action events.
   */
  public abstract void clearParentActionEvents();
    
  public ViewPortContextFwk getRootViewPort()
  {
    verifyState();
    
    return getRootViewPortImpl();
  }

  /**
   * Returns <code>true</code> if this view port has no parent view port,
   * else returns <code>false</code>
   */
  public boolean isRootViewPort()
  {
    verifyState();
    
    return (getParentViewPort() == null);
  }
  
  /**
   * Return <code>true</code> if this view port is a window view port.
   * Returns <code>false</code> by default.
   */
  public boolean isWindowViewPort()
  {
    return false;
  }


  /**
   * The readObject method to support object serialization.
   */
  private void readObject(ObjectInputStream inStream)
    throws IOException, ClassNotFoundException
  {
    verifyState();
    
    inStream.defaultReadObject();
  }

  /**
   * Always throws. It throws AuthenticationRequiredException wrapping e when the current ADF
   * security context is not authenticated, and e itself otherwise.
   */
  public void handleAuthorizationFailure(AuthorizationException e)
  {
    verifyState();
    
    // If we're not authenticated, throw an AuthenticationRequiredException,
    // otherwise rethrow the AuthorizationException
    ADFContext adfContext = ADFContext.findCurrent();
    if (!adfContext.getSecurityContext().isAuthenticated())
    {
      throw new AuthenticationRequiredException(e);
    }
    else
    {
      throw e;
    }
  }

  /**
   * Only this view port and its direct children are checked; grandchildren are not visited.
   */
  public boolean isDataDirty()
  {
    // check this view port
    if (isDataDirty(this))
      return true;
      
    // check the child view ports
    Map<String, ViewPortContextImpl> kids = getChildViewPorts();
    for (ViewPortContextImpl kid : kids.values())
    {
      if (isDataDirty(kid))
        return true;
    }
    return false;
  }
  
  /**
   * Only the top entry's DCFrame transaction is checked; lower stack entries are ignored.
   */
  private boolean isDataDirty(ViewPortContextImpl viewPort)
  {
    PageFlowStack stack = viewPort.getPageFlowStack();
    if (stack.size() > 0)
    {
      PageFlowStackEntry entry = stack.peek();
      if ((entry != null) && (entry.getDCFrame().isTransactionDirty()))
      {
        return true;
      }
    }
    return false; 
  }

  /**
   * Returns a user-friendly value for the current context, based upon the
   * the task flow id for the top level (current) task flow.
   */
  public String getDebugValue() {
    // A null task flow id means the top entry is the unbounded task flow.
    TaskFlowId id = getTaskFlowContext().getTaskFlowId();
    if (id == null)
    {
      return "unbounded task flow";
    }
    else
    {
      return id.toString();
    }
  }
  
  
  /**
   * Returns a ViewScope instance from the ADF common services that 
   * matches the view scope key associated with the receiver.
   * @param adfcContext
   * @return
   */ 
  public final ViewScope getViewScope(AdfcContext adfcContext)
  {
    // Returns null when no key is set. A missing scope is recreated only when the session id
    // differs from the request's original session id and the session is new; in every other case
    // null is returned. The recreated scope takes the request's current activity, which may be
    // null.
    ViewScope scope = null;
    if (mViewScopeKey != null)
    {
      SessionBasedScopes sessionBasedScopes = adfcContext.getSessionBasedScopes();
      scope = (ViewScope)sessionBasedScopes.getScope(mViewScopeKey);
      
      // if null and the session changed, log a warning and recreate it for a new session
      if (scope == null)
      {
        JsfInterface jsf = JsfInterface.getInstance();
        String currentSessionID = jsf.getSessionID();
        String originalSessionID = AdfcContext.getCurrentInstance().getRequestState().getOriginalSessionID();
        if (!currentSessionID.equals(originalSessionID))
        {
          LOG.warning("SCOPE_NULL_NEW_SESSION", new Object[] {mViewScopeKey, originalSessionID, currentSessionID, jsf.isNewSession()});
          if (jsf.isNewSession())
          {
            // Recreate the view scope using the current activity id from the adfc context.  If
            // none found, use null.
            ActivityId activityId = adfcContext.getRequestState().getCurrentActivity();
            scope = new ViewScope(mViewPortId, activityId);
            sessionBasedScopes.addScope(scope);
            
            if (LOG.isFine())
              LOG.fine("ADFc: created viewScope for view '" + activityId + "' with key '" + mViewScopeKey + "'");
          }
        }
      }
    }
    
    return scope;
  }

  /**
   * Extracts the model state from the data control frames for the specified view port, as
   * well as any child view ports
   * 
   * @param modelState
   */
  public void extractModelState(Map<String, Object> sessionMap, Map<String, Serializable> modelState)
  {
    // iterate the current page flow stack
    Iterator<PageFlowStackEntry> pfit = getPageFlowStack().getStackIterator();
    while (pfit.hasNext())
    {
      PageFlowStackEntry pfe = pfit.next();
      
      // only extract the model state from the DCFrame if it's been initialized
      if (pfe.isDCFrameCreated())
      {
        DCFrame frame = pfe.getDCFrame();
        if (frame != null)
        {
          Serializable modelSnapshot = frame.createSnapshot(sessionMap);
          if (modelSnapshot != null)
          {
            modelState.put(pfe.getInstanceToken(), modelSnapshot);
          }
        }
      }
    }
    
    // iterate child view ports
    Map<String, ViewPortContextImpl> kids = getChildViewPorts();
    for (ViewPortContextImpl kid : kids.values())
    {
      kid.extractModelState(sessionMap, modelState);
    }
  }
  
  
  /**
   * Returns flag that denotes if critical task flows are currently in place 
   * 
   * @return
   */
  public boolean areCriticalTaskFlowsPresent()
  {
    return (getCriticalTaskFlowStackEntry() != null);
  }

  /**
   * Utility method to obtain the first critical PageFlowStackEntry
   * of the view port or its child view ports.
   * 
   * @return
   */
  public PageFlowStackEntry getCriticalTaskFlowStackEntry()
  {
    // This view port's own stack wins. Otherwise the children are searched depth-first in map
    // order, and the first non-null entry is returned.
    verifyState();
    PageFlowStackEntry entry = getCriticalEntry();
    if (entry != null)
    {
      return entry;
    }
    else
    {
      Map<String, ViewPortContextImpl> viewPorts = getChildViewPorts();
      for (ViewPortContextImpl viewPort : viewPorts.values())
      {
        entry = viewPort.getCriticalTaskFlowStackEntry();
        if (entry != null)
        {
          return entry;
        }
      }
      return null;
    }
  }  

  /**
   * A bounded task flow whose data control scope is unset counts as isolated, the same as
   * ISOLATED. Unbounded entries and definitions that are not found are skipped.
   */
  public boolean hasIsolatedDCFrames()
  {
    MetadataService ms = MetadataService.getInstance();
    Iterator<PageFlowStackEntry> pfit = getPageFlowStack().getStackIterator();
    while (pfit.hasNext())
    {
      PageFlowStackEntry pfe = pfit.next();
      TaskFlowId id = pfe.getTaskFlowDefinitionId();
      if (id != null) /* Not an unbounded page flow stack entry */
      {
        TaskFlowDefinition taskFlow = ms.getTaskFlowDefinition(id);
        if (taskFlow != null)
        {
          DataControlScopeType dcScope =
            taskFlow.getDataControlScopeType();
          if ((dcScope == null) ||
              (dcScope.equals(DataControlScopeType.ISOLATED)))
          {
            return true;
          }
        }
      }  
    }
    return false;
  }
  
  /**
   * Returns the name of the current data control frame
   * associated with the current page flow stack entry.
   * 
   * @return
   */
  public String getCurrentDataControlFrameName()
  {
    verifyState();
    
    String name = null;
    PageFlowStack pfStack = getPageFlowStack();
    if (pfStack.size() > 0)
    {
      name = pfStack.peek().getDCFrame().getName();
    }  
    return name;
  }
  
  /**
   * Adds PageFlowScope instances associated with the PageFlowStackEntry instances
   * to the collection
   * 
   * @param pageFlowScopes
   */
  void getPageFlowScopesToSave(AdfcContext adfcContext,
                               Collection<PageFlowScope> pageFlowScopes)
  {
    // get entries for the current view port
    getPageFlowStack().getPageFlowScopesToSave(adfcContext,
                                               pageFlowScopes);
    
    // process the child view ports
    for (ViewPortContextImpl child : mChildViewPortsByViewPortId.values())
    {
      child.getPageFlowScopesToSave(adfcContext,
                                    pageFlowScopes);
    }  
  }

  /**
   * Adds ViewScope instances associated with their respective view ports
   * to the collection
   * 
   * @param viewScopes
   */
  void getViewScopesToSave(AdfcContext adfcContext,
                           Collection<ViewScope> viewScopes)
  {
    // get entries for the current view port
    ViewScope vs = getViewScope(adfcContext);
    
    // A view port with no live view scope adds nothing, but its children are still visited.
    if (vs != null)
      viewScopes.add(vs);
    
    // process the child view ports
    for (ViewPortContextImpl child : mChildViewPortsByViewPortId.values())
    {
      child.getViewScopesToSave(adfcContext,
                                viewScopes);
    }
  }

  /**
   * Returns null by default.
   */
  public Map<String, Object> getViewPortReturnValues()
  {
    return null;
  }
  
  /**
   * Sets the Map of return values to the calling context.
   * No-op by default.
   */
  public void setViewPortReturnValues(Map<String, Object> returnValues)
  {
  }
  
  /**
   * Clears the return values map for the view port.  No-op by default.
   */
  public void clearViewPortReturnValues()
  {
  }
 
  /**
   * Dumps structure in a format that identifies the current
   * task flow stack for the view port, and and the currently
   * active task flow (if any).
   * 
   * @param out
   * @see StringBuilder
   */ 
  public void dumpStructure(PrintStream out, int indentLevel)
  {
    out.println(dumpStructure(indentLevel));
  }
  
  public StringBuilder dumpStructure(int indentLevel)
  {
    return dumpStructure(AdfcContext.getCurrentInstance(), indentLevel);
  }
  
  /**
   * Performs the dumpStructure operation
   * @param adfcContext
   * @return
   */
  public StringBuilder dumpStructure(AdfcContext adfcContext, int indentLevel)
  {
    StringBuilder out = new StringBuilder();
    out.append("\n");
    
    // isRootViewPort calls verifyState, so dumping a released view port throws.
    String vpType = (isRootViewPort()) ? "Root" : "Child";
    printIndent(out, indentLevel);
    out.append("===== [* " + vpType + " View Port *] =====\n");
    
    ViewPortContextImpl currentVP = adfcContext.getCurrentViewPort();
    // Identity comparison: only this exact instance is marked as current.
    if ((currentVP != null) && (this == currentVP))
    {
      printIndent(out, indentLevel);
      out.append("=====>> Current View Port <<=====\n");
    }
      
    printIndent(out, indentLevel);      
    out.append("View Port ID: ").append(mViewPortId).append("\n");
    printIndent(out, indentLevel);
    out.append("Client ID: ").append(mClientId).append("\n");
    printIndent(out, indentLevel);
    out.append("Window View Port: ").append(isWindowViewPort()).append("\n");
    printIndent(out, indentLevel);
    out.append("Dialog View Port: ").append(isDialogViewPort()).append("\n");
    printIndent(out, indentLevel);
    out.append("Released: ").append(isReleased()).append("\n");
    printIndent(out, indentLevel);
    out.append("Queued For Release: ").append(isQueuedForRelease()).append("\n");
    printIndent(out, indentLevel);
    out.append("Taskflow ID: ");
      
    PageFlowStack pfStack = getPageFlowStack();
    if (pfStack.size() > 0)
    {
      PageFlowStackEntry entry = pfStack.peek();
      
      // assign pageflow metadata to a local variable
      PageFlow flow = null;
      // also, the template id, if it's found to be a task flow definition
      TaskFlowId templateId = null;
      
      TaskFlowId taskFlowId = entry.getTaskFlowDefinitionId();
      if (taskFlowId == null)
      {
        flow = MetadataService.getInstance().getAdfPageFlow();
      }
      else
      {
        TaskFlowDefinition tf = 
          MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);
        if (tf != null)
        {
          flow = tf;
          templateId = tf.getTemplateId();
        }  
      }  
      
      ParsingContext parsingContext = (flow != null) ? flow.getParsingContext() : null;
      String isCustomized = (parsingContext != null) ? Boolean.toString(parsingContext.isCustomized()) : "Unknown";
      String docName = (parsingContext != null) ? parsingContext.getDocumentName() : "Null";
      String docLocation = (parsingContext != null) ? parsingContext.getLocation() : null;

      out.append(taskFlowId).append("\n");
      printIndent(out, indentLevel);
      out.append("Taskflow Template ID: ").append(templateId).append("\n");
      printIndent(out, indentLevel);        
      out.append("Status: ").append(entry.getTaskFlowStatus().name()).append("\n");
      printIndent(out, indentLevel);
      out.append("DataControlFrame ID: ").append(entry.getDCFrame().getName()).append("\n");
      if (BindingUtils.isBindingContextPresent())
      {
        printIndent(out, indentLevel);
        out.append("Transaction Open: ").append(entry.getDCFrame().isTransactionOpen()).append("\n");
      }
      else
      {
        printIndent(out, indentLevel);
        out.append("No BindingContext available").append("\n");
      }
      printIndent(out, indentLevel);
      out.append("Document Name: ").append(docName).append("\n");
      printIndent(out, indentLevel);
      out.append("Document Location: ").append(docLocation).append("\n");
      printIndent(out, indentLevel);
      out.append("Customized: ").append(isCustomized).append("\n"); 
      printIndent(out, indentLevel);
      out.append("Current View ID: ").append(getViewActivityId()).append("\n");
        
      
      Map<String, Object> map = null;
      // A failure reading the page flow scope is shown as an empty map so the dump can continue.
      try
      {
        PageFlowScope pageFlowScope = getPageFlowScopeMap(adfcContext);
        map = pageFlowScope.getScopeMap();
      }
      catch (Exception e)
      {
        map = Collections.emptyMap();
      }
      dumpScopeMap(out, indentLevel, map, "pageFlowScope");
      
      ViewScope viewScope = getViewScope(adfcContext);
      map = viewScope.getScopeMap();
      dumpScopeMap(out, indentLevel, map, "viewScope");
      
      out.append("\n");
      printIndent(out, indentLevel);
      out.append("Page Flow Stack\n");
      printIndent(out, indentLevel);
      // Underlines the heading with one dash per character. '.' does not match the newline, so the
      // line break survives: "Page Flow Stack\n" becomes fifteen dashes and a newline.
      out.append("Page Flow Stack\n".replaceAll(".", "-"));
      
      Iterator<PageFlowStackEntry> iterator = pfStack.getStackIterator();
      while (iterator.hasNext())
      {
        PageFlowStackEntry pfse = iterator.next();
        TaskFlowId tfid = pfse.getTaskFlowDefinitionId();
        ActivityId activity = pfse.getCallingViewActivity();
        printIndent(out, indentLevel);
        String tf = (tfid == null) ? "Unbounded Flow" : tfid.toString();
        out.append("+ ").append(pfse.getInstanceToken()).append("\n");
        printIndent(out, indentLevel);
        out.append("    ").append("Taskflow ID: ").append(tf).append("\n");
        printIndent(out, indentLevel);
        out.append("    ").append("Calling View Activity: ").append((activity == null) ? "null" : activity).append("\n");
      }
      out.append("\n");
      dumpDiagInfo(out, indentLevel);
      
      // indent the structure
      Collection<ViewPortContextImpl> children =
        mChildViewPortsByViewPortId.values();
      
      for (ViewPortContextImpl child : children)
      {
        // Children are dumped one indent level deeper, using the AdfcContext current instance
        // rather than adfcContext.
        out.append(child.dumpStructure(indentLevel + 1));
      }  

    }
    else
    {
      out.append("Empty Stack\n");
      dumpDiagInfo(out, indentLevel);
    }  
    
    return out;
  }
  
  /**
   * Dumps a scope map to the StringBuilder as part of the view port structure.
   * @param out
   * @param indentLevel
   * @param scopeName
   */
  private void dumpScopeMap(StringBuilder out, int indentLevel, Map<?, ?>scopeMap, String scopeName)
  {
    out.append("\n");
    printIndent(out, indentLevel);
    out.append(scopeName).append("\n");
    printIndent(out, indentLevel);
    out.append(scopeName.replaceAll(".", "-")).append("\n");
    if (scopeMap.isEmpty())
    {
      printIndent(out, indentLevel);
      out.append("<empty map>").append("\n");
    }  
    else
    {
      for (Map.Entry<?, ?> e : scopeMap.entrySet())
        {
        printIndent(out, indentLevel);
        out.append(String.format("- %s --> %s", e.getKey(), e.getValue())).append("\n");
      }
    }  
  }
  
  private void dumpDiagInfo(StringBuilder out, int indentLevel)
  {
    // get the diagnostic information
    Map<String, String> diag = getDiagInfo();
    if (getDiagInfo().isEmpty())
      return;
    printIndent(out, indentLevel);
    out.append("==== Additional View Port Diagnostics ====").append("\n");
    for (Map.Entry<String, String> d : diag.entrySet())
    {
      printIndent(out, indentLevel);
      // %n writes the platform line separator, not always "\n".
      out.append(String.format("%s=%s%n", d.getKey(), d.getValue()));
    }
  }

  /**
   * Utility method to indent the StringBuilder 
   * @param out
   * @param level
   */
  private void printIndent(StringBuilder out, int level)
  {
    for (int i = 0; i < level; i++)
    {
      // Three spaces per level, so level 2 gives six spaces.
      out.append("   ");
    }
  }
  
  /**
   * Sets the viewScopeKey to the provided value.
   * @param viewScopeKey
   */
  void setViewScopeKey(String viewScopeKey)
  {
    mViewScopeKey = viewScopeKey;
  }

  /**
   * Returns the viewScopeKey
   */
  String getViewScopeKey()
  {
    return mViewScopeKey;
  }


  /**
   * Sets a flag on the ViewPortContextFwk so it represents it is acting as a modal 
   * dialog view port.
   * 
   * @param isDialog
   */
  void setDialogViewPort(boolean isDialog)
  {
    mDialogViewPort = isDialog;
  }

  /**
   * Returns <code>true</code> if and only if the view port represents a popup dialog
   * view port.
   */
  public boolean isDialogViewPort()
  {
    return mDialogViewPort;
  }

  /**
   * Returns <code>true</code> if a view activity has been reached in this viewport
   */
  public boolean hasViewBeenDisplayed()
  {
    return mHasViewBeenDisplayed;
  }

  /**
   * Sets the mQueuedForRelease flag, which is used to indicate
   * that a view port is about to be released.
   * 
   * @param queued
   */
  public void setQueuedForRelease(boolean queued)
  {
    mQueuedForRelease = queued;
  }

  /**
   * Returns <code>true</code> if the view port is queued for release
   * 
   * @return
   */
  public boolean isQueuedForRelease()
  {
    return mQueuedForRelease;
  }


  /**
   * Implements the nested NavigationEvent interface to support
   * the generation of these during the course of view to view
   * navigation.
   */
  private static class NavigationEventImpl implements NavigationEvent, Serializable
  {
    private static final long serialVersionUID = 1L;
    //
    // Fields used to maintain state information.
    //
    private ActivityId mPreviousViewActivityId;
    private ActivityId mNewViewActivityId;

    //
    // Constructors
    //
    public NavigationEventImpl(ActivityId previousViewActivityId,
                               ActivityId newViewActivityId)
    {
      mPreviousViewActivityId = previousViewActivityId;
      mNewViewActivityId = newViewActivityId;
    }

    public ActivityId getPreviousViewActivityId()
    {
      return mPreviousViewActivityId;
    }

    public ActivityId getNewViewActivityId()
    {
      return mNewViewActivityId;
    }
  }

  // write the object for serializable results
  private void writeObject(ObjectOutputStream outStream) throws IOException
  {
    // This check only logs. defaultWriteObject still runs afterwards for every non-transient
    // field.
    if (mException != null)
    {
      // If the exception is not serializable, only log an error
      try
      {
        Utils.verifySerializable(mSerializationMode, mException);
      }
      catch (IOException ex)
      {
        Object[] logParams = new Object[] {mException.getClass().getName(), mException.getMessage()};
        LOG.severe("EXCEPTION_SERIALIZATION_ERROR", logParams);
      }
    }
    
    // Now, invoke the default write object
    outStream.defaultWriteObject();
  }

  /**
   * Returns a Map<String, String> of current diagnostic information. 
   */
  public Map<String, String> getDiagInfo()
  {
    // mDiagInfo is transient and created lazily, so a fresh or deserialized view port reports an
    // empty, immutable map.
    if (mDiagInfo == null)
      return Collections.emptyMap();
    
    return mDiagInfo;
  }

  /**
   * Adds diagnostic information to the view port instance using a Map.  
   * @param key
   * @param value
   */
  public void addDiagnosticInfo(DiagnosticValue key, Object value)
  {
    // The map is created even when nothing gets stored. ConcurrentHashMap rejects null keys and
    // values, hence the guard.
    if (mDiagInfo == null)
    {
      mDiagInfo = new ConcurrentHashMap<String, String>();
    }  
  
    // guard against any nulls so no exceptions occur
    if ((key != null) && (value != null))
    {
      mDiagInfo.put(key.toString(), value.toString());
    }
    else
    {
      LOG.fine("Attempt to put nulls onto diagnostic map - ignored");
    }  
  }
  
  /**
   * Searches all descendants; the first SingleViewDialogViewPortImpl found ends the search.
   */
  public boolean isSingleViewDialogShown()
  {
    Collection<ViewPortContextImpl> kids = getChildViewPorts().values();
    for (ViewPortContextImpl kid : kids)
    {
      if (kid instanceof SingleViewDialogViewPortImpl)
      {
        return true;
      }
      else
      {
        if (kid.isSingleViewDialogShown())
        {
          return true;
        }  
      }
    }
    return false;
  }  
  
  /**
   * Returns true if a remote task flow call is underway.
   * @return
   */
  public boolean isRemoteTaskFlowCallOutstanding()
  {
    // Only a root view port checks its top entry; a child view port always returns false.
    boolean result = false;
    if (isRootViewPort())
    {
      result = getPageFlowStack().peek().isRemoteTaskFlowCall();
    }
    return result;
  }

  /**
   * Represents a helpful cache containing a single view id and a 
   * physical URI (pagedef URI)
   */
  private static class URICache implements Serializable
  {
    /**
     * Holds a single mapping from view id to page URI. reset names the view id that may be cached,
     * store fills the URI only for that id, and the URI is discarded at the first lookup in a
     * later request.
     */
    private static final long serialVersionUID = 1L;    
    
    private String mCachedUriViewId = null;
    private String mCachedPhysicalUri = null;
    private long mCachedRequestNumber = -1L;

    /**
     * Resets the URICache and stores the viewId target.  This clears the
     * cached physical URI.
     */
    public void reset(ActivityId viewActivityId)
    {
      mCachedPhysicalUri = null;
      if (viewActivityId != null)
      {
        mCachedUriViewId = viewActivityId.getViewId();
      }
      else
      {
        mCachedUriViewId = null;
      }  
    }
    
    /**
     * Stores the page URI only if no URI is currently cached, the
     * view id matches the stored view id and the page URI is not null.
     */
    public void store(String viewId, String pageUri)
    {
      AdfcContext context = AdfcContext.getCurrentInstance();
      long currentRequestNumber = context.getRequestState().getRequestNumber();
  
      // The first store after a reset wins. Once a URI is held, later stores are ignored until a
      // reset or a request change clears it.
      if ((mCachedPhysicalUri == null) && ((mCachedUriViewId != null) &&
                                           (viewId != null) &&
                                           mCachedUriViewId.equals(viewId) &&
                                           (pageUri != null)))
      {
        mCachedRequestNumber = currentRequestNumber;
        mCachedPhysicalUri = pageUri;
      }
    }
    
    /**
     * Returns the cached URI for the view id, otherwise <code>null</code>.
     * The cache is only valid within the request that stored it.
     */
    public String getPhysicalURI(String viewId)
    {
      String physicalURI = null;
      
      AdfcContext context = AdfcContext.getCurrentInstance();
      long currentRequestNumber = context.getRequestState().getRequestNumber();

      // A URI stored in an earlier request is cleared, but mCachedUriViewId is kept, so store can
      // fill it again in this request.
      if ((mCachedPhysicalUri != null) && 
          (currentRequestNumber != mCachedRequestNumber))
      {
        // clear out the cache
        mCachedPhysicalUri = null;
      }
      
      if ((mCachedUriViewId != null) &&
          mCachedUriViewId.equals(viewId) && 
          (mCachedPhysicalUri != null))
      {
        physicalURI = mCachedPhysicalUri;
      }
      return physicalURI;
    }
  }
  
}
