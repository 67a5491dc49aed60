package oracle.adfinternal.controller.activity;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.SavePointRestore;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.savepoint.SavePointImpl;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.savepoint.SavePointUtil;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * Executes save-point-restore activities, and save point restores requested by
 * URL: replaces the controller state of the current window by the state kept
 * in a save point, then routes to the view that was shown when the save point
 * was created.
 */
public class SavePointRestoreActivityLogic extends ActivityLogicImpl
{
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(SavePointRestoreActivityLogic.class);

  /**
   * Restores the save point whose id the activity's save-point-id gives (an EL
   * expression or a literal).
   * @param metadata a SavePointRestore
   */
  public void execute(AdfcContext adfcContext, RoutingState routingState, Object metadata)
  {
    SavePointRestore savePointRestore = (SavePointRestore)metadata;
    // The save-point-id may be an EL expression or a literal; this gives its value.
    String savePointId = Utils.getEvaluatedOrStringValue(savePointRestore.getSavePointId());
    restoreSavePoint(adfcContext, routingState, savePointId);
  }

  /**
   * Restores a save point into the current window and sets the routing state
   * to continue at the restored view: the restored root view port becomes the
   * current view port and its view activity the next activity. If the
   * restored state has no view, routing is complete.
   * @param adfcContext the current context
   * @param routingState the routing state to continue from
   * @param savePointId the id of the save point
   * @throws oracle.adfinternal.controller.savepoint.SavePointException if no
   *         save point has that id (unknown or expired)
   */
  public void restoreSavePoint(AdfcContext adfcContext, RoutingState routingState,
                               String savePointId)
  {
    if (LOG.isFine())
    {
      LOG.fine("ADFc: restoring save point " + savePointId);
    }
    // A null id skips the lookup and ends in the same exception as an unknown or expired id.
    SavePointImpl savePoint = (savePointId == null) ? null :
      SavePointManagerImpl.getInstance().getSavePoint(savePointId);
    if (savePoint == null)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_NOT_FOUND,
                                                         null, savePointId);
    }

    // This replaces the window's controller state, so the current view port is read only after it.
    adfcContext.getControllerState().restoreControllerState(adfcContext, savePoint);

    // The restored root view port is now the current view port; continue at
    // the view it was showing.
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    // The root view port's last set view wins; the current view port's view activity is the
    // fallback.
    ActivityId viewActivityId = viewPort.getRootViewPortImpl().getLastSetViewId();
    if (viewActivityId == null)
    {
      viewActivityId = viewPort.getViewActivityId();
    }

    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: save point %s restored, view activity = %s.",
                             savePointId, viewActivityId));
    }

    // Clear the activity, action and outcome routed before the restore, so routing continues only
    // at the next activity.
    routingState.setCurrentActivity(null);
    routingState.setCurrentFromAction(null);
    routingState.setCurrentOutcome(null);
    routingState.setNextActivity(viewActivityId);
    // With no view to show, routing stops here.
    if (viewActivityId == null)
    {
      routingState.setRoutingComplete(true);
    }
  }
}
