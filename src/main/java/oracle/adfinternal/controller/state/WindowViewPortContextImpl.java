package oracle.adfinternal.controller.state;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.savepoint.SavePointImpl;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 * A view port that fills a browser window (or a dialog window): it shows the current
 * JSF view of the request and knows the id of its window.
 */
public abstract class WindowViewPortContextImpl extends ViewPortContextImpl
{
  private static final long serialVersionUID = 1L;

  /**
   * The number of snapshots a window's page flow stacks keep (see
   * {@link PageFlowStack#expireSnapshots}): how far back the browser's back button can
   * recover task flows.
   */
  private static final int MAX_SNAPSHOTS = 20;

  /**
   * @param adfcContext the current context
   * @param generator the generator of the ids
   * @param clientId the client id, or null
   * @param windowId the id of the window
   */
  protected WindowViewPortContextImpl(AdfcContext adfcContext,
                                      TokenGenerator generator,
                                      String clientId,
                                      String windowId)
  {
    super(adfcContext, generator, clientId);
    mWindowId = windowId;
  }

  @Override
  public String getWindowId()
  {
    return mWindowId;
  }

  public void setWindowId(String windowId)
  {
    mWindowId = windowId;
  }

  /**
   * @return true: a window view port
   */
  @Override
  public boolean isWindowViewPort()
  {
    return true;
  }

  /**
   * @return the JSF view id of the request's current view
   */
  public String getViewId()
  {
    return JsfInterface.getInstance().getRootViewId();
  }

  /**
   * @return the view activity of the view the request submitted, or null
   */
  @Override
  public ActivityId getSubmittedActivityId(AdfcContext adfcContext)
  {
    return adfcContext.getRequestState().getSubmittedActivityId();
  }

  @Override
  protected int getMaxSnapshots()
  {
    return MAX_SNAPSHOTS;
  }

  /**
   * @return the id of the view port that opened this one as a dialog, or null
   */
  public String getDialogParentViewPortId()
  {
    return mDialogParentViewPortId;
  }

  public void setDialogParentViewPortId(String dialogParentViewPortId)
  {
    mDialogParentViewPortId = dialogParentViewPortId;
  }

  /**
   * @return the view last set on this view port; at first a view instance with neither
   *         activity nor stack entry, never null
   */
  public ViewInstance getLastSetViewInstance()
  {
    return mLastSetViewInstance;
  }

  public void setLastSetViewInstance(ViewInstance viewInstance)
  {
    mLastSetViewInstance = viewInstance;
  }

  /**
   * @return the view activity last set on this view port, or null
   */
  public ActivityId getLastSetViewId()
  {
    return mLastSetViewInstance.getActivityId();
  }

  /**
   * Takes a save point of this window's state, kept in memory and not stored, as a dialog
   * window opens from this window: if the session ends while this window runs a critical
   * task flow, it is stored as an implicit save point.
   */
  public void createDialogParentInMemorySavePoint(AdfcContext adfcContext)
  {
    RootViewPortContextImpl root = getRootViewPortImpl();
    mDialogParentInMemorySavePoint = adfcContext.getControllerState().getSavePointManager()
      .createInMemorySavePoint(adfcContext, null, root, root.getCriticalTaskFlowStackEntry());
  }

  /**
   * @return the save point taken when a dialog window last opened from this window, or
   *         null if none was taken or it was released
   */
  public SavePointImpl getDialogParentInMemorySavePoint(ControllerState controllerState)
  {
    return mDialogParentInMemorySavePoint;
  }

  public void releaseInMemorySavePoint()
  {
    mDialogParentInMemorySavePoint = null;
  }

  private String mWindowId;
  private String mDialogParentViewPortId;
  private ViewInstance mLastSetViewInstance = new ViewInstance(null, null);
  // Kept in memory only: not part of the session's or a save point's serialized state.
  private transient SavePointImpl mDialogParentInMemorySavePoint;
}
