package oracle.adfinternal.controller.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.train.TrainUtils;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * The view port of a region: it runs a task flow inside a page of its parent view port
 * and shows the view of its own view activity (a page fragment) there. It belongs to the
 * window of its parent.
 */
public class ChildViewPortContextImpl extends ViewPortContextImpl
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates the view port and registers it as a child of its parent.
   * @param adfcContext the current context
   * @param parent the view port that contains the region
   * @param generator the generator of the ids
   * @param clientId the client id of the region
   */
  public ChildViewPortContextImpl(AdfcContext adfcContext,
                                  ViewPortContextImpl parent,
                                  TokenGenerator generator,
                                  String clientId)
  {
    super(adfcContext, generator, clientId);
    mParent = parent;
    parent.addChildViewPort(this);
  }

  /**
   * Runs the task flow of the region in this view port, up to its first view.
   * @param taskFlowId the task flow to run
   * @param inParams its input parameters
   * @param parentFrame the data control frame of the parent view port
   */
  public void invokeTaskFlow(AdfcContext adfcContext, TaskFlowId taskFlowId,
                             Map<String, Object> inParams, DCFrame parentFrame)
  {
    verifyState();
    ControlFlowEngine.getInstance().invokeTaskFlow(adfcContext, null, taskFlowId, inParams,
                                                   parentFrame, false, false);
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

  @Override
  public String getWindowId()
  {
    return mParent.getWindowId();
  }

  /**
   * @return the view id of the region's current view activity, or null
   */
  public String getViewId()
  {
    return (mViewActivityId == null) ? null : mViewActivityId.getViewId();
  }

  @Override
  public ActivityId getViewActivityId()
  {
    verifyState();
    return mViewActivityId;
  }

  /**
   * Makes the given activity the view of the region. When the view changes (or the same
   * view is reached in another task flow call), a navigation event is queued and the
   * view scope is reset.
   */
  @Override
  public void setViewActivityId(AdfcContext adfcContext, ActivityId activityId)
  {
    verifyState();

    PageFlowStack stack = getPageFlowStack();
    String stackEntryId = (stack.size() > 0) ? stack.peek().getInstanceToken() : null;
    ViewInstance viewInstance = new ViewInstance(activityId, stackEntryId);
    if (viewInstance.equals(mLastSetViewInstance))
    {
      return;
    }

    ActivityId oldActivityId = mViewActivityId;
    mLastSetViewInstance = viewInstance;
    mViewActivityId = activityId;

    if (activityId != null)
    {
      if (stack.size() > 0)
      {
        setViewReachedInPageFlow(true);
      }
      TrainModel trainModel = TrainUtils.findCurrentTrainModel();
      if (trainModel != null)
      {
        trainModel.setCurrentTrainStop(activityId);
      }
    }

    queueNavigationEvent(adfcContext, oldActivityId, activityId);
  }

  /**
   * A region has no JSF view of its own: the submitted view is set as the region's
   * view.
   */
  @Override
  public void setSubmittedActivityViewId(AdfcContext adfcContext, ActivityId activityId)
  {
    setViewActivityId(adfcContext, activityId);
  }

  /**
   * @return the region's view: the activity navigated from, until the navigation of
   *         the request changes it
   */
  @Override
  public ActivityId getSubmittedActivityId(AdfcContext adfcContext)
  {
    return getViewActivityId();
  }

  /**
   * Shows the given view in the region and redirects the browser to the page that
   * contains it.
   */
  @Override
  public void redirect(AdfcContext adfcContext, ActivityId activityId)
  {
    verifyState();
    setViewActivityId(adfcContext, activityId);
    adfcContext.getRequestState().setURLEncodeRequired(true);
    JsfInterface.getInstance().redirectToViewId(getRootViewPortImpl().getViewId());
  }

  /**
   * Shows the given view in the region and queues a redirect to the view of the root
   * view port, to be issued before the response is rendered.
   */
  @Override
  public void queueRedirect(AdfcContext adfcContext, ActivityId activityId)
  {
    verifyState();
    setViewActivityId(adfcContext, activityId);
    ActivityId rootViewActivityId = getRootViewPortImpl().getViewActivityId();
    if (rootViewActivityId != null)
    {
      adfcContext.getRequestState().setQueuedRedirectViewActivity(rootViewActivityId);
    }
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
   * @return the number of snapshots of the parent view port
   */
  @Override
  protected int getMaxSnapshots()
  {
    return mParent.getMaxSnapshots();
  }

  @Override
  public void queueParentActionEvent(ParentActionEvent event)
  {
    mParentActionEvents.add(event);
  }

  @Override
  public List<ParentActionEvent> getParentActionEvents()
  {
    return Collections.unmodifiableList(new ArrayList<ParentActionEvent>(mParentActionEvents));
  }

  @Override
  public void clearParentActionEvents()
  {
    mParentActionEvents.clear();
  }

  private final ViewPortContextImpl mParent;
  private ActivityId mViewActivityId;
  private ViewInstance mLastSetViewInstance = new ViewInstance(null, null);
  private boolean mBookmarkRedirectOutstanding = false;
  private final List<ParentActionEvent> mParentActionEvents = new ArrayList<ParentActionEvent>();
}
