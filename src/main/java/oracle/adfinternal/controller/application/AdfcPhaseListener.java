package oracle.adfinternal.controller.application;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import javax.servlet.http.HttpServletResponse;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.activity.ViewActivityLogic;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.savepoint.SavePointException;
import oracle.adfinternal.controller.security.AuthenticationHandler;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.DialogRequest;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * Drives the controller through the JSF lifecycle: sets up the controller state of the
 * request before the view is restored, synchronizes it with the restored view (and applies
 * the URL parameters of a bookmarkable view requested by a GET), runs the
 * controller's internal resources (such as /adf.task-flow and /adf.dialog-request) and
 * issues queued redirects.
 * The request is released by {@link AdfcFacesContextFactory} when the FacesContext is.
 */
public class AdfcPhaseListener implements PhaseListener
{
  /** The internal resource that runs a task flow named in the URL. */
  public static final String TASK_FLOW_RESOURCE = "/adf.task-flow";

  /**
   * ANY_PHASE makes JSF call both methods for every phase. Each method acts only on the phases it
   * tests for and ignores the rest.
   */
  public PhaseId getPhaseId()
  {
    return PhaseId.ANY_PHASE;
  }

  public void beforePhase(PhaseEvent event)
  {
    FacesContext fc = event.getFacesContext();
    PhaseId phase = event.getPhaseId();
    // The controller state must exist before the view is restored, because
    // afterPhase(RESTORE_VIEW) and the later phases read it through getRequestState.
    if (phase == PhaseId.RESTORE_VIEW)
    {
      try
      {
        startRequest(fc);
      }
      catch (RuntimeException e)
      {
        // JSF only queues an exception of a phase listener, and loses it when the view
        // cannot be restored: the user gets the controller's error instead
        LOG.severe(e);
        // sendError is skipped when a step of startRequest already completed the response.
        if (!fc.getResponseComplete())
          sendError(fc, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
    }
    else if (phase == PhaseId.INVOKE_APPLICATION)
    {
      // The flag is true only between the start and the end of INVOKE_APPLICATION. afterPhase
      // resets it.
      getRequestState(fc).setInvokeApplicationPhase(true);
    }
    else if (phase == PhaseId.RENDER_RESPONSE)
    {
      // A redirect queued in an earlier phase is issued before rendering starts, so the current
      // view is not rendered.
      ActivityId redirect = getRequestState(fc).getQueuedRedirectViewActivity();
      if (redirect != null)
        JsfInterface.getInstance().redirectToViewId(redirect.getViewId());
    }
  }

  public void afterPhase(PhaseEvent event)
  {
    FacesContext fc = event.getFacesContext();
    PhaseId phase = event.getPhaseId();
    if (phase == PhaseId.RESTORE_VIEW)
    {
      ExternalContext ec = fc.getExternalContext();
      // Internal view requests are skipped because startRequest already ran synchronizeStatePart2
      // for them. The context is uninitialized when startRequest failed before
      // AdfcContext.initialize.
      if (!fc.getResponseComplete() && AdfcContext.isRequestInitialized(ec) &&
          !AdfvInterface.getInstance().isInternalViewRequest())
      {
        AdfcContext adfcContext = AdfcContext.getCurrentInstance(ec);
        // Part 2 needs the restored view. When it returns false, the lifecycle is stopped. URL
        // parameters of a bookmark are applied only after the state is synchronized.
        if (!adfcContext.getControllerState().synchronizeStatePart2(adfcContext, false))
          fc.responseComplete();
        else if (getRequestState(fc).getBookmarkDereference() != null)
          ViewActivityLogic.dereferenceBookmark(getRequestState(fc).getBookmarkDereference());
      }
    }
    else if (phase == PhaseId.INVOKE_APPLICATION)
    {
      getRequestState(fc).setInvokeApplicationPhase(false);
    }
  }

  /**
   * Part 1 runs before any view exists, and a false result ends the request. An internal resource
   * has no view to restore, so part 2 and the resource both run here, before RESTORE_VIEW.
   */
  private void startRequest(FacesContext fc)
  {
    ExternalContext ec = fc.getExternalContext();
    AdfcContext adfcContext = AdfcContext.initialize(ec);
    ControllerState state = adfcContext.getControllerState();
    if (!state.synchronizeStatePart1(adfcContext))
    {
      fc.responseComplete();
      return;
    }

    if (AdfvInterface.getInstance().isInternalViewRequest())
    {
      state.synchronizeStatePart2(adfcContext, true);
      runInternalResource(fc, adfcContext, ec.getRequestPathInfo());
    }
  }

  /**
   * Runs a task flow named in the URL, restores the save point named in it, returns from a
   * remote task flow, or opens the dialog queued by the current view port, and renders the
   * view that routing reaches.
   */
  private void runInternalResource(FacesContext fc, AdfcContext adfcContext, String path)
  {
    // openDialog clears the queued request, so a second GET of the same dialog URL gets a 404.
    if (UrlParams.DIALOG_REQUEST_RESOURCE.equals(path))
    {
      if (!openDialog(adfcContext))
        sendError(fc, HttpServletResponse.SC_NOT_FOUND, path);
      else if (!fc.getResponseComplete())
        fc.renderResponse();
      return;
    }

    // invoke is true only for /adf.task-flow. The task-flow return resource takes the same path
    // below with invoke false.
    boolean invoke = TASK_FLOW_RESOURCE.equals(path);
    if (UrlParams.LOGIN_SUCCESS.equals(path))
    {
      // After a login that resumed no suspended work, go back to the page that asked for it.
      String successUrl = fc.getExternalContext().getRequestParameterMap()
        .get(AuthenticationHandler.SUCCESS_URL_PARAM);
      // only a path of this server: the parameter comes from the request
      if (successUrl != null && successUrl.startsWith("/") && !successUrl.startsWith("//") &&
          !successUrl.startsWith("/\\"))
        JsfInterface.getInstance().redirectToUrl(successUrl);
      // A missing success URL, or one that is not a path of this server, sends nothing here and
      // the lifecycle goes on.
      return;
    }
    // Any other internal path is left to the normal lifecycle.
    if (!invoke && !UrlParams.TASK_FLOW_RETURN_RESOURCE.equals(path))
      return;

    // The request parameter map of JSF is immutable, so the code below works on its own copy.
    Map<String, Object> params =
      new HashMap<String, Object>(fc.getExternalContext().getRequestParameterMap());
    String savePointId = (String)params.get(UrlParams.SAVE_POINT_ID_DEPRECATED);
    // The save point id is honoured only on /adf.task-flow. On the return resource it is ignored.
    if (invoke && savePointId != null)
    {
      try
      {
        ControlFlowEngine.getInstance().invokeSavePointRestore(adfcContext, savePointId);
        renderReachedView(fc, path);
      }
      catch (SavePointException e)
      {
        // An unknown save point gives a 404. Any other save point failure gives a 500.
        sendError(fc, (e.getKey() == ExceptionKey.SAVE_POINT_NOT_FOUND) ?
                  HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                  e.getMessage());
      }
      return;
    }
    UrlParams.TaskFlowInfo info;
    try
    {
      info = UrlParams.getTaskFlowInfo(params);
    }
    catch (InvokeTaskFlowException e)
    {
      // Task flow parameters that cannot be read give a 400.
      sendError(fc, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
      return;
    }

    ControlFlowEngine engine = ControlFlowEngine.getInstance();
    if (invoke)
    {
      // The frame of the top page flow stack entry becomes the parent. It is null when the stack
      // is empty.
      engine.invokeTaskFlow(adfcContext, info.getReturnUrl(), info.getTaskFlowId(),
                            info.getParams(), getCurrentFrame(adfcContext), true, true);
    }
    else
    {
      engine.returnFromRemoteProcess(adfcContext, info.getTaskFlowId(), info.getOutcome(),
                                     info.getParams());
    }
    renderReachedView(fc, path);
  }

  /**
   * A view root always wins. Messages count only when no view was reached, and then only the
   * summary of the first one is sent.
   */
  private static void renderReachedView(FacesContext fc, String path)
  {
    if (!fc.getResponseComplete())
    {
      // no view reached: tell why if the controller said so (a required parameter left out)
      Iterator<FacesMessage> messages = fc.getMessages(null);
      if (fc.getViewRoot() != null)
        fc.renderResponse();
      else if (messages.hasNext())
        sendError(fc, HttpServletResponse.SC_BAD_REQUEST, messages.next().getSummary());
      else
        sendError(fc, HttpServletResponse.SC_NOT_FOUND, path);
    }
  }

  /**
   * Runs the task flow that the current view port queued to run as a dialog in a new
   * window: in a new dialog view port, up to its first view. The calling window first keeps
   * an in-memory save point of its state.
   * @return false if the current view port queued no dialog
   */
  private static boolean openDialog(AdfcContext adfcContext)
  {
    ViewPortContextImpl caller = adfcContext.getCurrentViewPort();
    DialogRequest dialog = caller.getDialogRequest();
    if (dialog == null)
      return false;
    // The request is cleared before the dialog runs, so it is used at most once.
    caller.setDialogRequest(null);
    // The save point is taken before the dialog view port exists, so it holds only the caller's
    // state.
    caller.getRootViewPortImpl().createDialogParentInMemorySavePoint(adfcContext);
    adfcContext.getControllerState().createTaskFlowDialogViewPort(adfcContext);
    ControlFlowEngine.getInstance().invokeDialogTaskFlow(adfcContext, dialog.getTaskFlowCallId(),
                                                         dialog.getTaskFlowId(),
                                                         dialog.getInParams(),
                                                         dialog.getParentFrame());
    return true;
  }

  private static DCFrame getCurrentFrame(AdfcContext adfcContext)
  {
    PageFlowStack stack = adfcContext.getCurrentViewPort().getPageFlowStack();
    return (stack.size() == 0) ? null : stack.peek().getDCFrame();
  }

  /**
   * responseComplete makes JSF skip the remaining phases. An IOException is rethrown unchecked.
   */
  private static void sendError(FacesContext fc, int status, String message)
  {
    try
    {
      fc.getExternalContext().responseSendError(status, message);
    }
    catch (IOException e)
    {
      throw new FacesException(e);
    }
    fc.responseComplete();
  }

  /**
   * This is only valid once startRequest has initialized the AdfcContext of the request.
   */
  private static RequestState getRequestState(FacesContext fc)
  {
    return AdfcContext.getCurrentInstance(fc.getExternalContext()).getRequestState();
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcPhaseListener.class);
  private static final long serialVersionUID = 1L;
}
