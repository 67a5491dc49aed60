package oracle.adfinternal.controller.state;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.activity.TaskFlowReturnActivityLogic;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The view port of a dialog window that shows a single view within the task flow of its
 * parent view port. Its page flow stack holds one entry that stands for the parent's
 * entry: it has the same instance token, shares the parent's data control frame and
 * shares the page flow scope the dialog was opened with, so that the state token of the
 * parent's page also designates this view port.
 */
public class SingleViewDialogViewPortImpl extends WindowViewPortContextImpl
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(SingleViewDialogViewPortImpl.class);

  /**
   * @param adfcContext the current context
   * @param parent the view port that opened the dialog
   * @param generator the generator of the ids
   * @param windowId the id of the dialog window
   * @param pageFlowScopeId the id of the parent's page flow scope the dialog shares
   */
  public SingleViewDialogViewPortImpl(AdfcContext adfcContext,
                                      ViewPortContextImpl parent,
                                      TokenGenerator generator,
                                      String windowId,
                                      String pageFlowScopeId)
  {
    super(adfcContext, generator, null, windowId);
    mParent = parent;

    // Find the parent's entry the shared page flow scope belongs to.
    SessionBasedScopeMap scope = adfcContext.getSessionBasedScopes().getScope(pageFlowScopeId);
    StateInstance stateInstance =
      (scope instanceof PageFlowScope) ? ((PageFlowScope)scope).getStateInstance() : null;
    PageFlowStackEntry parentEntry = findParentEntry(stateInstance);

    if (parentEntry != null)
    {
      PageFlowStackEntry entry =
        getPageFlowStack().push(adfcContext, parentEntry.getTaskFlowDefinitionId(),
                                parentEntry.getTaskFlowCallActivityId(), null, null);
      entry.setInstanceToken(parentEntry.getInstanceToken());
      entry.setDCFrame(parentEntry.getDCFrame());
      if (stateInstance != null)
      {
        entry.getPageFlowScopeStack().shareScope(adfcContext,
                                                 adfcContext.getControllerState(),
                                                 pageFlowScopeId);
      }
    }
  }

  public ViewPortContextImpl getParentViewPort()
  {
    return mParent;
  }

  @Override
  public RootViewPortContextImpl getRootViewPortImpl()
  {
    verifyState();
    return mParent.getRootViewPortImpl();
  }

  /**
   * @return the view activity last set on the dialog, or null
   */
  @Override
  public ActivityId getViewActivityId()
  {
    verifyState();
    return getLastSetViewId();
  }

  /**
   * Makes the given activity the view of the dialog window, changing the JSF view when
   * the view changes.
   */
  @Override
  public void setViewActivityId(AdfcContext adfcContext, ActivityId activityId)
  {
    updateViewActivityId(adfcContext, activityId, true);
  }

  @Override
  public void setSubmittedActivityViewId(AdfcContext adfcContext, ActivityId activityId)
  {
    updateViewActivityId(adfcContext, activityId, false);
  }

  @Override
  public void redirect(AdfcContext adfcContext, ActivityId activityId)
  {
    verifyState();
    ActivityId currentActivityId = getViewActivityId();
    adfcContext.getRequestState().setURLEncodeRequired(true);
    JsfInterface.getInstance().redirectToViewId(activityId.getViewId());
    if (currentActivityId != null && !currentActivityId.equals(activityId))
    {
      queueNavigationEvent(adfcContext, currentActivityId, activityId);
    }
  }

  @Override
  public void queueRedirect(AdfcContext adfcContext, ActivityId activityId)
  {
    verifyState();
    setViewActivityId(adfcContext, activityId);
    adfcContext.getRequestState().setQueuedRedirectViewActivity(activityId);
  }

  @Override
  public void redirectToUrl(String url)
  {
    verifyState();
    JsfInterface.getInstance().redirectToUrl(url);
  }

  @Override
  public void setBookmarkRedirectOutstanding(boolean outstanding)
  {
    mBookmarkRedirectOutstanding = outstanding;
  }

  @Override
  public boolean isBookmarkRedirectOutstanding()
  {
    return mBookmarkRedirectOutstanding;
  }

  /**
   * A single view has no task flow of its own to return an outcome to: the event is
   * logged and dropped.
   */
  @Override
  public void queueParentActionEvent(ParentActionEvent event)
  {
    LOG.warning("INVALID_ROOT_PARENT_ACTION", event.getOutcome());
  }

  @Override
  public List<ParentActionEvent> getParentActionEvents()
  {
    return Collections.emptyList();
  }

  @Override
  public void clearParentActionEvents()
  {
  }

  /**
   * Releases the dialog view port without abandoning the parent's task flow: the entry
   * standing for the parent's entry is popped without being abandoned, so the shared
   * page flow scope keeps its values; task flows called within the dialog are
   * abandoned.
   */
  @Override
  public void release(AdfcContext adfcContext)
  {
    if (!isReleased())
    {
      PageFlowStack stack = getPageFlowStack();
      while (stack.size() > 1)
      {
        new TaskFlowReturnActivityLogic().abandonTaskFlow(adfcContext, stack.peek());
        stack.pop(adfcContext);
      }
      if (stack.size() > 0)
      {
        stack.pop(adfcContext);
      }
    }
    super.release(adfcContext);
  }

  private void updateViewActivityId(AdfcContext adfcContext, ActivityId activityId,
                                    boolean creatingViewRoot)
  {
    verifyState();

    PageFlowStack stack = getPageFlowStack();
    String stackEntryId = (stack.size() > 0) ? stack.peek().getInstanceToken() : null;
    ViewInstance viewInstance = new ViewInstance(activityId, stackEntryId);
    ViewInstance lastSetViewInstance = getLastSetViewInstance();
    if (viewInstance.equals(lastSetViewInstance))
    {
      return;
    }
    setLastSetViewInstance(viewInstance);

    if (activityId != null)
    {
      if (stack.size() > 0)
      {
        setViewReachedInPageFlow(true);
      }
      if (creatingViewRoot && activityId.getViewId() != null &&
          !activityId.getViewId().equals(getViewId()))
      {
        JsfInterface.getInstance().setRootViewId(activityId.getViewId());
      }
    }

    queueNavigationEvent(adfcContext, lastSetViewInstance.getActivityId(), activityId);
  }

  /**
   * @return the parent's entry with the page flow stack entry id of the state instance,
   *         else the parent's top entry; null if the parent's stack is empty
   */
  private PageFlowStackEntry findParentEntry(StateInstance stateInstance)
  {
    PageFlowStack parentStack = mParent.getPageFlowStack();
    if (stateInstance != null)
    {
      Iterator<PageFlowStackEntry> entries = parentStack.getStackIterator();
      while (entries.hasNext())
      {
        PageFlowStackEntry entry = entries.next();
        if (entry.getInstanceToken().equals(stateInstance.getPageFlowStackEntryId()))
        {
          return entry;
        }
      }
    }
    return parentStack.peek();
  }

  private final ViewPortContextImpl mParent;
  private boolean mBookmarkRedirectOutstanding = false;
}
