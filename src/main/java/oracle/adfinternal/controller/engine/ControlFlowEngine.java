package oracle.adfinternal.controller.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.application.NavigationCase;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.servlet.http.HttpServletResponse;

import oracle.adf.controller.AdfcUnsupportedOperationException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.activity.UnknownActivityTypeException;
import oracle.adf.controller.internal.AdfcActivityProvider;
import oracle.adf.controller.internal.AdfcNavigationHandler;
import oracle.adf.controller.internal.AdfcNavigationHandlerAdapter;
import oracle.adf.controller.internal.security.AuthenticationRequiredException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TransactionType;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.security.AuthorizationException;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.view.rich.context.DirtyPageHandler;
import oracle.adfinternal.controller.activity.ActivityLogic;
import oracle.adfinternal.controller.activity.ActivityLogicFactory;
import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.activity.SavePointRestoreActivityLogic;
import oracle.adfinternal.controller.activity.TaskFlowCallActivityLogic;
import oracle.adfinternal.controller.activity.TaskFlowReturnActivityLogic;
import oracle.adfinternal.controller.debug.ActivityBreakpointFacadeImpl;
import oracle.adfinternal.controller.security.AuthenticationHandler;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.NavigationConfirmationToken;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.SingleViewDialogViewPortImpl;
import oracle.adfinternal.controller.state.SuspendedDialogState;
import oracle.adfinternal.controller.state.SuspendedInvokeState;
import oracle.adfinternal.controller.state.SuspendedNavigationState;
import oracle.adfinternal.controller.state.SuspendedState;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.OutcomeUtils;
import oracle.adfinternal.controller.util.SecurityUtils;
import oracle.adfinternal.controller.util.ServiceUtil;
import oracle.adfinternal.controller.util.StateUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;
import oracle.adfinternal.controller.util.model.DataBindingActivity;

/**
 * Holds no instance fields; all routing state travels in AdfcContext and RoutingState, so one
 * shared instance serves every request.
 */
public final class ControlFlowEngine {

  private static final ADFLogger LOG = LogUtils.createADFLogger(
      ControlFlowEngine.class);

  @CodeSharingSafe("MutableStaticField")
  private static final ControlFlowEngine sInstance = new ControlFlowEngine();
  
  /**
   * One shared return logic instance, used to abandon task flows while exception handling unwinds
   * the page flow stack.
   */
  @CodeSharingSafe("MutableStaticField")
  private static final TaskFlowReturnActivityLogic TASK_FLOW_RETURN_LOGIC =
    new TaskFlowReturnActivityLogic();
  
  /**
   * Application-scope key for the cached navigation handler; it equals the class name used for the
   * service registry lookup.
   */
  private static final String NAV_HANDLER_SERVICE_NAME =
      "oracle.adf.controller.internal.AdfcNavigationHandler";

  /**
   * Private so that getInstance returns the only instance.
   */
  private ControlFlowEngine() {

  }

  public static ControlFlowEngine getInstance() {
    return sInstance;
  }

  /**
   * Entry point for standard control flow. 
   * 
   * @param adfcContext AdfcContext
   * @param fromAction String action
   * @param outcome String outcome
   * @return true if an activity was reached
   */
  public boolean performControlFlow(AdfcContext adfcContext, String fromAction, 
                                    String outcome) {
    // Without a current view port or a submitted activity nothing is routed and false is returned.
    boolean result = false;
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    if (viewPort != null) {
      ActivityId startingActivity = viewPort.getSubmittedActivityId(adfcContext);
      if (startingActivity != null) {
        if (LOG.isFine()) {
          String msg = String.format("ADFc: Performing control flow routing " +
                                     "[outcome, fromAction, startingActivity] = [%s,%s,%s]", 
                                     outcome,
                                     fromAction, startingActivity.toString());
          LOG.fine(msg);
        }
        result = routeFromActivity(adfcContext, startingActivity, fromAction, outcome);
        if (LOG.isFine()) {
          LOG.fine("ADFc: Control flow routing complete, result =" + result);
        }
      }
    }
    return result;
  }

  /**
   * Entry point for invoking a task flow from a URL.
   * 
   * @param adfcContext AdfcContext
   * @param returnUrl String return url
   * @param taskFlowId TaskFlowId
   * @param inParams Map of input parameters
   * @param parentDcFrame DCFrame for parent binding context
   * @param doUrlParamConversion boolean true if we should do url param conversion
   * @param checkSafe boolean true if we should check to see if the taskflow 
   *      is safe to be invoked via a URL.
   * @return true if an activity was reached.
   */
  public boolean invokeTaskFlow(AdfcContext adfcContext, String returnUrl, 
                                TaskFlowId taskFlowId, Map<String, Object> inParams,
                                DCFrame parentDcFrame,
                                boolean doUrlParamConversion,
                                boolean checkSafe) {
    boolean result = false;
    // Get the entry activity for task-flow-call activities.
    TaskFlowCallActivityLogic entryLogic = null;
    // If the factory does not know the activity type, the failure is logged and no task flow is
    // entered.
    try {
      entryLogic =
          (TaskFlowCallActivityLogic) ActivityLogicFactory.getActivityImplementation("task-flow-call");
    } catch (UnknownActivityTypeException e) {
      LOG.severe("URL_INVOKE_FAILED", e);
      return false;
    }

    // Build the starting routing state.
    RoutingState routingState = new RoutingStateImpl(null, null, null);

    // Invoke the task flow.
    try {
      // The safety check comes before anything is entered; a refused task flow gets a 403 and no
      // routing.
      if (checkSafe && !SecurityUtils.invokeURLAllowed(taskFlowId)) {
        // 403 Forbidden
        JsfInterface.getInstance().sendResponseError(HttpServletResponse.SC_FORBIDDEN);
        return false;
      }
      entryLogic.invokeTaskFlow(adfcContext, 
                                routingState,
                                returnUrl, 
                                taskFlowId, 
                                inParams, 
                                parentDcFrame, 
                                doUrlParamConversion);
    } catch (AuthenticationRequiredException e) {
      // Authentication is required before invoking the task flow, so we
      // stash away the invocation details, and then start the
      // authentication process.
      RequestState requestState =
          adfcContext.getRequestState();
      SuspendedState suspend =
          new SuspendedInvokeState(routingState, requestState);
      suspend.setReturnUrl(returnUrl);
      suspend.setTaskFlowId(taskFlowId);
      suspend.setInParams(inParams);
      suspend.setParentDcFrame(parentDcFrame);
      suspend.setDoUrlParamConversion(doUrlParamConversion);
      // Routing does not run in this request; the suspended state carries the routing state and
      // every invocation argument until authentication completes.
      AuthenticationHandler.authenticate(suspend);
      return false;
    } catch (Exception exp) {
      // Other failures while entering the task flow go through ADFc exception handling, and its
      // result is returned without normal routing.
      return handleException(adfcContext, exp);
    }

    // Now that the task flow has been entered, we can drive normal
    // router activity logic processing.
    try {
      // Activity failures during routing are handled inside doRouting. What still escapes is
      // rethrown if it is a runtime exception, or wrapped as ROUTING_FAILED.
      result = doRouting(adfcContext, routingState, true);
      return result;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED,
                                                  e, e.getMessage());
    }
  }

  /**
   * Entry point for invoking a dialog task flow.
   * 
   * @param adfcContext AdfcContext 
   * @param taskFlowCallId ActivityId task flow call activity id
   * @param taskFlowId TaskFlowId
   * @param inParams Map of input parameters
   * @param parentDcFrame DCFrame for parent binding context
   * @return true if an activity was reached.
   */
  public boolean invokeDialogTaskFlow(AdfcContext adfcContext, 
                                      ActivityId taskFlowCallId,
                                      TaskFlowId taskFlowId, 
                                      Map<String, Object> inParams,
                                      DCFrame parentDcFrame) {
    boolean result = false;
    TaskFlowCallActivityLogic entryLogic = null;
    try {
      entryLogic = (TaskFlowCallActivityLogic) ActivityLogicFactory.getActivityImplementation("task-flow-call");
    } catch (UnknownActivityTypeException e) {
      LOG.severe("DIALOG_INVOKE_FAILED", e);
      return false;
    }

    // Build the starting routing state.
    RoutingState routingState = new RoutingStateImpl(taskFlowCallId, null, null);
    // Invoke the task flow.
    try {
      entryLogic.invokeTaskFlow(adfcContext, 
                                routingState,
                                null,
                                taskFlowId, 
                                inParams, 
                                parentDcFrame,
                                false);
    } catch (AuthenticationRequiredException e) {
      // Authentication is required before invoking the task flow, so we
      // stash away the invocation details, and then start the
      // authentication process.
      RequestState requestState = adfcContext.getRequestState();
      SuspendedState suspend = new SuspendedDialogState(routingState, requestState);
      suspend.setActivityId(taskFlowCallId);
      suspend.setReturnUrl(null);
      suspend.setTaskFlowId(taskFlowId);
      suspend.setInParams(inParams);
      suspend.setParentDcFrame(parentDcFrame);
      // Dialog invocations never convert URL parameters.
      suspend.setDoUrlParamConversion(false);
      AuthenticationHandler.authenticate(suspend);
      return false;
    } catch (Exception exp) {
      return handleException(adfcContext, exp);
    }

    // Capture the current page flow scope map before routing.
    Map<String, Object> pageFlowScopeMap =
        adfcContext.getCurrentViewPort().getPageFlowScopeMap(adfcContext);

    // Now that the task flow has been entered, we can drive normal ADFc processing
    // to run into the initial activity of the dialog.
    try {
      result = doRouting(adfcContext, routingState, true);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED, e, e.getMessage());
    }

    // Once the dialog has been entered, we copy the initial dialog parameters
    // into the page flow scope, unless the current task flow is unbounded.
    Map<String, Object> dialogParams =
        AdfvInterface.getInstance().getInitialDialogParameters();
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    // Checked on the top of the stack after routing; unbounded page flows never receive the dialog
    // parameters.
    boolean isUnboundedTaskFlow = viewPort.getPageFlowStack().peek().isAdfPageFlow();
    if (!isUnboundedTaskFlow) {
      pageFlowScopeMap.putAll(dialogParams);
      // Marks the page flow scope as belonging to a dialog.
      pageFlowScopeMap.put("org.apache.myfaces.trinidadinternal.DialogUsedRK", Boolean.TRUE);
    }


    return result;
  }

  /**
   * Handler to handle the return from a remote (out-of-process) task flow.
   * Any return parameters are handed to the task flow return logic, and then
   * routing continues from the resulting routing state.
   *
   * @param adfcContext the ADFc context.
   * @param processId TaskFlowId of the remote task flow
   * @param outcome String
   * @param returnParams Map of return parameters.
   * @return true if an activity was reached as result of the return operation.
   */
  public boolean returnFromRemoteProcess(AdfcContext adfcContext, 
                                         TaskFlowId processId,
                                         String outcome, 
                                         Map<String, Object> returnParams) {
    boolean result = false;

    // Get the return activity.
    TaskFlowReturnActivityLogic returnLogic = null;
    try {
      returnLogic = (TaskFlowReturnActivityLogic) ActivityLogicFactory.getActivityImplementation("task-flow-return");
    } catch (UnknownActivityTypeException e) {
      LOG.severe("REMOTE_RETURN_FAILED", e);
      return false;
    }

    // Build the starting routing state.
    RoutingState routingState = new RoutingStateImpl(null, null, null);

    // Return from the remote task flow.
    returnLogic.returnFromRemoteTaskFlow(adfcContext, 
                                         routingState, 
                                         processId, 
                                         outcome, 
                                         returnParams);

    // Drive routing to continue normal logic.
    try {
      result = doRouting(adfcContext, routingState, true);
      return result;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED, e, e.getMessage());
    }


  }

  /**
   * Entry point for invoking a save point restore via a URL.
   * 
   * @param adfcContext AdfcContext
   * @param savePointId String
   * @return true if an activity was reached.
   */
  public boolean invokeSavePointRestore(AdfcContext adfcContext, 
                                        String savePointId) {
    boolean result = false;
    // Get the activity logic for save-point-restore activities.
    SavePointRestoreActivityLogic entryLogic = null;
    try {
      entryLogic = (SavePointRestoreActivityLogic) ActivityLogicFactory.getActivityImplementation("save-point-restore");
    } catch (UnknownActivityTypeException e) {
      LOG.severe("URL_INVOKE_FAILED", e);
      return false;
    }

    // Build the starting routing state.
    RoutingState routingState = new RoutingStateImpl(null, null, null);

    // Invoke the save point handler.
    try {
      // Save point restore has no authentication suspension; all failures go to exception
      // handling.
      entryLogic.restoreSavePoint(adfcContext, routingState, savePointId);
    } catch (Exception exp) {
      return handleException(adfcContext, exp);
    }

    // Now that the save point has been restored, we can drive normal
    // router activity logic processing.
    try {
      result = doRouting(adfcContext, routingState, true);
      return result;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED, e, e.getMessage());
    }
  }


  /**
   * Finds the target activity for a given from activity, from action and from
   * outcome triple.
   * <p>
   * Note that this method routes using a separate routing state without
   * executing any activity. Any exception during routing yields null.
   *
   * @param adfcContext context object
   * @param fromActivity the starting activity
   * @param fromAction String from action
   * @param outcome String outcome
   * @return  ActivityId the target activity.
   */
  public ActivityId getRoute(AdfcContext adfcContext, 
                             ActivityId fromActivity, 
                             String fromAction, 
                             String outcome) {
    // A separate routing state keeps the lookup from touching the caller's routing state. Nothing
    // is executed and exceptions are not handled by ADFc.
    RoutingStateImpl fake =  new RoutingStateImpl(fromActivity, fromAction, outcome);
    ActivityId destination = null;
    try {
      // The cancel-navigation check runs even though nothing is executed. If it cancels, the
      // routing state keeps fromActivity as its current activity, and that is what this method
      // returns.
      doRouting(adfcContext, fake, false, false);
      destination = fake.getCurrentActivity();
    } catch (Exception e) {
      // Any failure, including missing activity metadata, yields null.
      destination = null;
    }
    return destination;
  }
  
  /**
   * Drives control flow processing by starting from the provided context.
   *
   * @param adfcContext ADFc context object
   * @param fromActivity ActivityId
   * @param fromAction String
   * @param outcome String
   * @return true if an activity was reached.
   */
  public boolean routeFromActivity(AdfcContext adfcContext, 
                                   ActivityId fromActivity,
                                   String fromAction, 
                                   String outcome) {
    RoutingStateImpl routingState =
        new RoutingStateImpl(fromActivity, fromAction, outcome);
    try {
      return doRouting(adfcContext, routingState, true);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception exp) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED,
                                                  exp, exp.getMessage());
    }
  }

  /**
   * Handles the case where authentication is required to enter the
   * specified target activity while navigating from one activity to another.
   *
   * @param adfcContext AdfcContext
   * @param routingState RoutingState
   * @param nextActivity ActivityId
   * @return the result of the authentication handler.
   */
  private boolean handleAuthenticationException(AdfcContext adfcContext, RoutingState routingState,
                                                ActivityId nextActivity) {
    // Authentication is required before navigating to the target activity, so we
    // stash away the target activity and the routing state, and then start the
    // authentication process.
    routingState.setNextActivity(nextActivity);
    RequestState requestState =
        adfcContext.getRequestState();
    SuspendedState suspend =
        new SuspendedNavigationState(routingState, requestState);
    // The result comes straight from the authentication handler and becomes the routing result.
    return AuthenticationHandler.authenticate(suspend);
  }

  /**
   * Controls the processing of an exception raised during ADFc processing.
   * <p>
   * The exception is stored on the current view port. For a view port other
   * than the root one, the page flow stack is first searched, up to the first
   * task flow called as a dialog, for a task flow that defines an exception
   * handler; if none exists, task flows whose view was not reached are
   * abandoned and the exception is rethrown.
   * <p>
   * Otherwise task flows without an exception handler are abandoned from the
   * top of the stack until one with a handler is found, which is then routed
   * to. The search stops at the outermost unbounded page flow, at a task flow
   * called as a dialog and in a single view dialog view port; there the
   * exception is rethrown, or a 401 response is sent for an authorization
   * failure.
   *
   * @param adfcContext AdfcContext
   * @param exp exception that drove exception processing
   * @return true if an activity was reached or an error response was sent
   */
  public boolean handleException(AdfcContext adfcContext, Exception exp) {
    // Sanity check.
    if (exp == null) {
      // A null exception is ignored; nothing is stored on the view port.
      return false;
    }

    if (LOG.isFine()) {
      LOG.fine("ADFc: Handling exception [" + exp.getMessage() + "]");
    }

    // Put the current exception onto the context.
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    // Stored before any task flow is abandoned, so the exception stays on the view port whatever
    // path follows.
    viewPort.setException(exp);

    // If the VPC has no page flows on it's stack, there is no prior form of
    // processing to fall back on.
    PageFlowStack stack = viewPort.getPageFlowStack();
    // With an empty stack even a runtime exception is wrapped, because there is no page flow to
    // look for a handler in.
    if (stack.size() == 0) {
      throw Utils.createAndLogControllerException(ExceptionKey.UNHANDLED_EXCEPTION,
                                                  exp);
    }

    // A non-root view port only pre-scans the stack. If no handler exists up to the first dialog
    // boundary, nothing is routed and the exception leaves this method.
    if (!viewPort.isRootViewPort()) {
      // Walk through the page flow stack to determine if any exception
      // handler will be found. Do not look beyond a task flow called as
      // a dialog.
      boolean exceptionHandlerExist = false;
      MetadataService metadataService = MetadataService.getInstance();
      for (int index = stack.size()-1; index >= 0; index--) {
        PageFlowStackEntry stackEntry = stack.getEntry(index);
        // Stop at a task flow called as a dialog.
        ActivityId tfCallActivityId = stackEntry.getTaskFlowCallActivityId();
        // A task flow called as a dialog ends the search. Handlers in task flows below it are not
        // taken into account.
        if (tfCallActivityId != null) {
          Activity callActivity = metadataService.getActivity(tfCallActivityId);
          TaskFlowCall taskFlowCall = (TaskFlowCall) callActivity.getMetadataObject();
          if (taskFlowCall.runAsDialog()) {
            break;
          }
        }
        PageFlow pageFlow = getPageFlow(stackEntry);
        ActivityId exceptionHandler = pageFlow.getExceptionHandlerId();
        if (exceptionHandler != null) {
          exceptionHandlerExist = true;
          break;
        }
      }

      if (!exceptionHandlerExist) {
        // No exception handler was found. Abandon task flows from the top
        // of the stack until one whose view was reached.
        for (int index = stack.size()-1; index >= 0; index--) {
          PageFlowStackEntry stackEntry = stack.getEntry(index);
          if (stackEntry.isViewReached()) {
            break;
          } else {
            TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, stackEntry);
            stack.pop(adfcContext);
          }
        }
        if (LOG.isFine()) {
          LOG.fine("ADFc: No exception handler found.");
        }
        // Runtime exceptions are rethrown unchanged; checked ones are wrapped as an
        // unhandled-exception controller exception.
        if (exp instanceof RuntimeException) {
          RuntimeException rexp = (RuntimeException) exp;
          throw rexp;
        }
        throw Utils.createAndLogControllerException(ExceptionKey.UNHANDLED_EXCEPTION, exp);
      }
    }

    // Remembered to detect bad exception handler navigation.
    int startingStackSize = stack.size();
    // Recorded together with the stack size for checkForBadState.
    ActivityId startingViewActivity = viewPort.getViewActivityId();

    // Abandon task flows from the top of the stack until one with an
    // exception handler is found.
    boolean activityReached = false;
    ActivityId exceptionHandler;
    PageFlowStackEntry stackEntry;
    while (true) {
      // Look for an exception handler in the task flow on top of the stack.
      exceptionHandler = null;
      stackEntry = null;
      if (stack.size() > 0) {
        stackEntry = stack.peek();
        PageFlow pageFlow = getPageFlow(stackEntry);
        exceptionHandler = pageFlow.getExceptionHandlerId();
      }
      if (exceptionHandler != null) {
        break;
      }

      // There is no exception handler. The search stops at:
      // - the outermost unbounded page flow,
      // - a task flow called as a dialog,
      // - a single view dialog view port.
      boolean case1 = ((stack.size() == 1)
       && (stack.peek().getTaskFlowDefinitionId() == null));
      // The first stop condition holds only when a single entry is left and it has no task flow
      // definition id, that is, the unbounded page flow.
      boolean case2 = false;
      boolean case3 = viewPort instanceof SingleViewDialogViewPortImpl;
      // The dialog check needs an entry and is skipped when the outermost page flow already stops
      // the search.
      if (!case1 && (stackEntry != null)) {
        ActivityId tfCallActivityId = stackEntry.getTaskFlowCallActivityId();
        if (tfCallActivityId != null) {
          // Get the task flow call for the specified tf call activity id.
          MetadataService metadataService = MetadataService.getInstance();
          Activity callActivity = metadataService.getActivity(tfCallActivityId);
          TaskFlowCall taskFlowCall = (TaskFlowCall)callActivity.getMetadataObject();
          case2 = taskFlowCall.runAsDialog();
        }
      }
      if ((stackEntry == null) || case1 || case2 || case3) {
        if (LOG.isFine()) {
          LOG.fine("ADFc: No exception handler found by " +
                   "exception handling logic, rethrowing original exception.");
        }
       // If an unhandled authorization exception is thrown,
       // send a 401 error response.
       if (exp instanceof AuthorizationException) {
         if (LOG.isFine()) {
           LOG.fine("ADFc: Unauthorized access");
         }
         // Returning true tells callers a response was produced; the bad-state check is not run on
         // this path.
         JsfInterface.getInstance().sendResponseError(HttpServletResponse.SC_UNAUTHORIZED);
         return true;
       }
        checkForBadState(startingStackSize, startingViewActivity, viewPort);
        if (exp instanceof RuntimeException) {
          RuntimeException rexp = (RuntimeException) exp;
          throw rexp;
        }
        throw Utils.createAndLogControllerException(ExceptionKey.UNHANDLED_EXCEPTION, exp);
      } else {
        if (LOG.isFine()) {
          String tfId = (stackEntry != null ) ? 
                         stackEntry.getTaskFlowDefinitionId().toString() : "null";
          String msg = String.format(
                        "ADFc popping task flow %s looking for an exception handler.",
                        tfId);
          LOG.fine( msg);
        }
        // The task flow is abandoned before it is popped, so the abandon logic still sees it on
        // the stack.
        TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, stackEntry);
        PageFlowStackEntry poppedEntry = stack.pop(adfcContext);
        // The view id moves back only when the popped entry's calling view belongs to that entry's
        // own task flow; otherwise the view port keeps its view.
        ActivityId newViewActivityId = getReturnedToViewId(poppedEntry);
        if (newViewActivityId != null) {
          viewPort.setViewActivityId(adfcContext, newViewActivityId);
        }
      }
    }

    // Route to the exception handler that was found.
    RoutingStateImpl routingState = new RoutingStateImpl(null, null, null);
    // The found handler becomes the next activity directly, so no control flow rule lookup happens
    // for it.
    routingState.setNextActivity(exceptionHandler);
    try {
      if (LOG.isFine()) {
        LOG.fine(String.format("ADFc: Passing control to exception handler '%s'",exceptionHandler.toString()));
      }
      // Exceptions are not handled inside doRouting here, so a failing handler lands in the catch
      // below instead of recursing from inside routing.
      activityReached = doRouting(adfcContext, routingState, false);
    } catch (Exception e) {
      if (LOG.isFine()) {
        LOG.fine("ADFc: Exception handler threw exception ["+e.getMessage()+"]");
      }
      // If the current task flow is the outer page flow, there is nothing
      // left to fall back on, so we throw the exception all the way back to Faces.
      if ((stackEntry == null) || stackEntry.isAdfPageFlow() ) {
        // If the original exception is an authorization exception,
        // send a 401 error response.
        if (exp instanceof AuthorizationException) {
          if (LOG.isFine()) {
            LOG.fine("ADFc: Unauthorized access");
          }
          JsfInterface.getInstance().sendResponseError(HttpServletResponse.SC_UNAUTHORIZED);
          return true;
        }
        checkForBadState(startingStackSize, startingViewActivity, viewPort);
        if (e instanceof RuntimeException) {
          RuntimeException rexp = (RuntimeException) e;
          throw rexp;
        }
        throw Utils.createAndLogControllerException(ExceptionKey.UNHANDLED_EXCEPTION, e);
      } else {
        // Abandon the task flow whose exception handler failed, and handle
        // the new exception starting at the next stack entry.
        TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, stackEntry);
        stack.pop(adfcContext);        
        // The new exception replaces the original one. Each failing level first pops the entry
        // whose handler failed, and the recursive call starts its own stack-size bookkeeping.
        activityReached = handleException(adfcContext, e);
      }
    }
    // Runs also after a successful handler, so navigation that changes the stack but not the view
    // is logged in every case.
    checkForBadState(startingStackSize, startingViewActivity, viewPort);
    return activityReached;
  }

  /**
   * Only logs; the request continues. It flags a stack-size change during exception handling while
   * the view id stayed the same, and skips the check when there was no starting view activity.
   */
  private void checkForBadState(int startingStackSize, ActivityId startingViewActivity,
                                ViewPortContextImpl viewPort) {
    PageFlowStack stack = viewPort.getPageFlowStack();
    if (stack.size() != startingStackSize) {
      String currentViewId = viewPort.getViewId();
      if (startingViewActivity != null) {
        if (startingViewActivity.getViewId().equals(currentViewId)) {
          // The page flow stack has changed while the view stayed the same:
          // the exception handler navigation has manipulated the context incorrectly.
          LOG.severe("BAD_EXCEPTION_HANDLER_NAVIGATION", 
                     startingViewActivity.toString());
        } 
      }
    }    
  }

  /**
   * Returns the calling view activity of a popped page flow stack entry when
   * it belongs to the same task flow as the popped entry.
   *
   * @param poppedEntry PageFlowStackEntry
   * @return the view activity id to return to, or null
   */
  private ActivityId getReturnedToViewId(PageFlowStackEntry poppedEntry) {
    // Null when the popped entry is unbounded or has no calling view.
    ActivityId newViewActivityId = null;
    ActivityId callingViewId = poppedEntry.getCallingViewActivity();
    TaskFlowId taskFlowId = poppedEntry.getTaskFlowDefinitionId();
    if (taskFlowId != null && callingViewId != null &&
        taskFlowId.equals(callingViewId.getTaskFlowId())) {
      newViewActivityId = callingViewId;
    }
    return newViewActivityId;
  }


  /**
   * Returns the proper page flow for this page flow stack entry.
   *
   * @param entry PageFlowStackEntry
   * @return the page flow.
   */
  private PageFlow getPageFlow(PageFlowStackEntry entry) {
    MetadataService metadataService = MetadataService.getInstance();
    PageFlow pageFlow = null;
    // Unbounded entries have no definition id and map to the ADF page flow.
    if (entry.isAdfPageFlow()) {
      pageFlow = metadataService.getAdfPageFlow();
    } else {
      pageFlow = metadataService.getTaskFlowDefinition(entry.getTaskFlowDefinitionId());
    }
    return pageFlow;
  }

  /**
   * Drives control flow processing from the activity provided by the initial
   * routing state, executing each activity reached.
   *
   * @param adfcContext AdfcContext adfcContext whose contents will be modified
   * @param routingState providing points to start routing and also to save intermediate state
   * @param handleException boolean true if exceptions are handled via ADFc logic
   * @return true if an activity was reached.
   * @throws Exception if exception handling logic allows exceptions to pass.
   */
  public boolean doRouting(AdfcContext adfcContext, 
                           RoutingState routingState, 
                           boolean handleException) throws Exception {
    // Public routing always executes the activities it reaches.
    return doRouting(adfcContext, routingState, handleException, true);
  }

  /**
   * Drives control flow processing from the activity provided by the initial
   * routing state. Routing stops when it is complete or when the response has
   * been completed. When activities are not executed, routing stops at the
   * first activity found.
   *
   * @param adfcContext AdfcContext adfcContext whose contents will be modified
   * @param routingState providing points to start routing and also to save intermediate state
   * @param handleException boolean true if exceptions are handled via ADFc logic
   * @param execute boolean flag to indicate if activities should be executed
   *                or not.
   * @return true if an activity was reached.
   * @throws Exception if exception handling logic allows exceptions to pass.
   */
  private boolean doRouting(AdfcContext adfcContext, 
                            RoutingState routingState,
                            boolean handleException, 
                            boolean execute) throws Exception {
    // Prepare for routing.
    FacesContext facesContext = FacesContext.getCurrentInstance();
    // Now perform activity
    while (!routingState.getRoutingComplete() && !facesContext.getResponseComplete()) {
      // Determine the next activity to execute or get.
      ActivityId nextActivity = getNextActivityId(adfcContext, routingState);
      // No next activity (no handler answer, no pending activity, no matching case) ends routing
      // normally.
      if (nextActivity != null) {
        // Get the activity metadata.
        Activity activity = getActivity(adfcContext, nextActivity, routingState);
        if (activity != null) {
          // Initialize the activity logic for the activity.
          ActivityLogic activityImpl = null;
          try {
            activityImpl =
                ActivityLogicFactory.getActivityImplementation(activity.getType());
            // Fail if the activity has no metadata object.
            Object metadata = activity.getMetadataObject();
            // An activity without a metadata object is reported like an activity missing from
            // metadata.
            if(metadata == null)
            {
              ActivityLogicException alex = Utils.createAndLogActivityLogicException(ExceptionKey.NO_ACTIVITY_METADATA,
                                                                        null, 
                                                                        activity.getId());
              reportActivityMetadataNotFound(adfcContext, alex, activity.getId(), routingState);
              throw alex;
            }
            
            // Check and see if a pre-navigation cancel should occur.
            if (cancelNavigationCheck(adfcContext, routingState.getCurrentActivity(),
                                      nextActivity, activity, routingState.getCurrentFromAction(),
                                      routingState.getCurrentOutcome())) {
              // Navigation is cancelled before the routing state changes. The current activity
              // stays the from activity, and true is returned although nothing was reached;
              // confirmation is left to the dirty page handler.
              return true;
            }
            // Make adjustments to the routing state, and the request state.
            routingState.setNextActivity(null);
            routingState.setCurrentActivity(activity.getId());
            routingState.setActivityReached(true);
            if (execute) {
              // Execute the activity
              if (LOG.isFine()) {
                LOG.fine("ADFc: Executing " + activity.getType() +
                         " activity, activityId = " + activity.getId());
              }
              // The request state is told about the current activity only when the activity is
              // actually executed.
              adfcContext.getRequestState().setCurrentActivity(activity.getId());
              // When called from exception handling, exceptions are passed
              // on to the caller instead of being handled again here.
              if (handleException) {
                try {
                  executeActivity(adfcContext, activityImpl, activity, routingState, metadata);
                } catch (AuthenticationRequiredException e) {
                  // The activity already cleared as next activity is stored again in the suspended
                  // state, so routing can resume at it after authentication.
                  return handleAuthenticationException(adfcContext, routingState, activity.getId());
                } catch (Exception exp) {
                  // The result of ADFc exception handling becomes the routing result, and routing
                  // stops for this pass.
                  boolean viewReached = handleException(adfcContext, exp);
                  routingState.setActivityReached(viewReached);
                  routingState.setRoutingComplete(true);
                }
              } else {
                // Exceptions reach the caller as is, which handleException relies on when it
                // routes to an exception handler.
                executeActivity(adfcContext, activityImpl, activity, routingState, metadata);
              }
              if (LOG.isFine()) {
                String msg = String.format("ADFc: activity results [outcome, nextActivity, " +
                             "activityReached, routingComplete] = [%s, %s, %s, %s]", 
                             routingState.getCurrentOutcome(), routingState.getNextActivity(),
                             routingState.getActivityReached(), routingState.getRoutingComplete());
                LOG.fine(msg);
              }
            } else {
              // Without execution the loop stops at the first activity found, so getRoute reports
              // one hop and never follows an activity's own outcome.
              routingState.setRoutingComplete(true);
            }
          } catch (UnknownActivityTypeException e) {
            // An activity type unknown to the factory is reported as an activity logic exception,
            // not as a routing result.
            throw Utils.createAndLogActivityLogicException(ExceptionKey.UNKNOWN_ACTIVITY_TYPE,
                                                           e);
          }
        } else {
          // No metadata found for the activity: throw an exception.
          ActivityLogicException alex = Utils.createAndLogActivityLogicException(ExceptionKey.NO_ACTIVITY_METADATA,
                                                                    null, 
                                                                    nextActivity);
          reportActivityMetadataNotFound(adfcContext, alex, nextActivity, routingState);
          throw alex;
        }
      } else {
        routingState.setRoutingComplete(true);
      }
    }
    return routingState.getActivityReached();

  }

  private void reportActivityMetadataNotFound(AdfcContext adfcContext, ActivityLogicException alex, 
                                              ActivityId activityId, RoutingState routingState)
  {
    // A null task flow id means the activity belongs to the unbounded ADF page flow, and no
    // resource name is recorded.
    TaskFlowId taskFlowId = activityId.getTaskFlowId();
      boolean foundTaskFlowDef = true;
      String resourceName = null;
      PageFlow flow = null;
      if (taskFlowId == null)
      {
        // The activity belongs to the unbounded ADF page flow.
        flow = MetadataService.getInstance().getAdfPageFlow();
        foundTaskFlowDef = flow != null;
      }
      else
      {
        resourceName = taskFlowId.getDocumentName();
         TaskFlowDefinition tf = MetadataService.getInstance().
           getTaskFlowDefinition(taskFlowId);
         foundTaskFlowDef = tf != null;
        if (foundTaskFlowDef) {
          flow = tf;
        }
      }
      Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.ACTIVITY_ID, activityId);
      Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.EXCEPTION_MESSAGE, 
                                         alex.getMessage());
      Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.CUSTOM_NAVIGATION, 
                                         routingState.isCustomNavigationPerformed());
      Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.ACTIVITY_TASKFLOW_FOUND, 
                                         foundTaskFlowDef);
      Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.REQUESTED_RESOURCE_NAME,
                                         resourceName);
      
      // record this on the root view port since the current view port is likely an inactive region
      Utils.addDiagInfoToCurrentRootViewPort(adfcContext, DiagnosticValue.REQUESTED_RESOURCE_NAME,
                                             resourceName);
    
     // Report an incident for the missing metadata.
     LogUtils.reportIncident(null, alex);
  }
  
  /**
   * Executes the activity using the specified activity logic and metadata.
   *
   * @param adfcContext AdfcContext
   * @param activityImpl ActivityLogic for the activity to be executed
   * @param activity activity to be executed.
   * @param routingState RoutingState for the current request
   * @param metadata metadata associated with activity
   * @throws Exception if an exception occurs while executing the
   *    activity.
   */
  private void executeActivity(AdfcContext adfcContext, 
                               ActivityLogic activityImpl,
                               Activity activity, 
                               RoutingState routingState,
                               Object metadata) throws Exception {
    // The event is started before the model callbacks, so its timing includes them.
    TimedEvent event = activityImpl.createTimedEvent(activity, metadata);
    event.start();
    // ADFm callback for pre-execute operations.
    /////////////////////////////////////////////////////////////////////////
    DataBindingActivity dbActivity = AdfmInterface.getInstance().createDataBindingActivity(activity);    
    // The outer finally clears the model exception handler and cleans up the timed event even if
    // the view port check or beforeExecute throws. afterExecute runs only once beforeExecute has
    // returned normally.
    try {
      ViewPortContextImpl currentVP = adfcContext.getCurrentViewPort();
      // An unsupported activity type fails before any model callback or pre-navigate event.
      if (!currentVP.isActivityTypeSupported(activity.getType())) {
        throw new AdfcUnsupportedOperationException(ExceptionKey.VIEWPORT_CANNOT_EXECUTE_ACTIVITY_TYPE,
                                                    null, new Object[] { activity.getType() });
      }
      dbActivity.beforeExecute();
      // The model exception handler is visible on the routing state only while this activity runs.
      routingState.setModelExceptionHandler(dbActivity.getExceptionHandler());
      ActivityBreakpointFacadeImpl.markActivityBreakpointInternal(activity);
      // If this is an activity where we do not reach a view, trigger a break point
      // if it has been registered for...
      if (!"view".equals(activity.getType())) {
        // Only non-view activities signal the debugger here.
        ActivityBreakpointFacadeImpl.signalDebugger();
      }
      try {
        // Publish the pre-navigate event, and execute the activity.
        boolean success = publishPreNavigateEvent(adfcContext, 
                                                  routingState, 
                                                  activityImpl);
        // If a listener aborts pre-navigation, the activity is not executed, but the final
        // activity id below is still set to it.
        if (success) {
          activityImpl.execute(adfcContext, routingState, metadata);
        }
        // Set the most up to date activity Id on the current viewport.
        adfcContext.getCurrentViewPort().setFinalActivityId(activity.getId());
      } catch (RuntimeException exp) {
        if (LOG.isFine()) {
          String msg = String.format("ADFc: activity %s threw exception of type %s, message=%s.", 
                                     activity.getId().toString(), exp.getClass().getName(), 
                                     exp.getMessage());
          LOG.fine(msg);
        }
        throw exp;
      } finally {
        // ALWAYS do the afterExecute...
        dbActivity.afterExecute();
        event.stop();
      }
    } finally {
      routingState.setModelExceptionHandler(null);
      event.cleanup();   
    }
  }

  /**
   * Return the next activity to be performed. A custom navigation handler is
   * asked first. Otherwise this method will prefer to use the "next activity"
   * that is already contained on the routing state. If this is not available,
   * then it uses the current outcome as an activity or redirect request, or
   * the current "from action" and "from outcome" values to find a matching
   * control flow case in the current page flow.
   * @param adfcContext AdfcContext
   * @param routingState RoutingState
   * @return ActivityId
   */
  private ActivityId getNextActivityId(AdfcContext adfcContext,
                                       RoutingState routingState) {
    ActivityId nextActivity = null;
    // Reset on every step, so getActivity falls back to the custom handler only for an id that the
    // handler itself produced in this step.
    routingState.setCustomNavigationPerformed(false);
    AdfcNavigationHandler customNavigationHandler =
      getCustomNavigationHandler();
    // The custom handler is consulted before the next activity already on the routing state. A
    // handler answer therefore also overrides an exception handler or a resumed navigation set
    // with setNextActivity.
    if (customNavigationHandler != null) {
      nextActivity =
          customNavigationHandler.handleNavigation(FacesContext.getCurrentInstance(),
                                                   routingState.getCurrentFromAction(),
                                                   routingState.getCurrentOutcome());
      if (nextActivity != null) {
        routingState.setCustomNavigationPerformed(true);
        if (LOG.isFine()) {
          LOG.fine("ADFc: custom navigation handler navigated to: " + nextActivity.toString());
        }
      }
    }
    // The custom navigation handler did not find anything to navigate to...
    if (nextActivity == null) {
      nextActivity = routingState.getNextActivity();
      if (nextActivity == null) {
        String currentOutcome = routingState.getCurrentOutcome();
        if (OutcomeUtils.isActivityRequest(currentOutcome)) {
          nextActivity = OutcomeUtils.getRequestedActivityId(currentOutcome);
        } else {
          if (OutcomeUtils.isRedirectRequest(currentOutcome)) {
            // The sentinel id is resolved into a redirect view by getActivity.
            nextActivity = OutcomeUtils.REDIRECT_REQUEST_ID;
          } else {
            // Find the case that matches the criteria in place.
            ControlFlowCase cfCase = findControlFlowCase(adfcContext, routingState);
            if (cfCase != null) {
              nextActivity = cfCase.getTargetActivityId();
            } else {
              // No match leaves the next activity null, which ends routing.
              if (LOG.isFine()) {
                LOG.fine("CANNOT_FIND_CONTROL_RULE",
                         new Object[] {routingState.getCurrentActivity(),
                                       routingState.getCurrentFromAction(),
                                       routingState.getCurrentOutcome()});
              }
            }
          }
        }
      }
    }
    return nextActivity;
  }

  private ControlFlowCase findControlFlowCase(AdfcContext adfcContext, 
                                              RoutingState routingState) {
    // Uses the current page flow from StateUtils, not a page flow looked up from the current
    // activity's task flow id.
    ControlFlowCase result = null;
    PageFlow currentPageFlow = StateUtils.getCurrentPageFlow();
    Set<String> alreadyTried = new HashSet<String>();
    while (true) {
      ControlFlowRule cfRule =
          getBestControlFlowRule(adfcContext, currentPageFlow, 
                                 routingState.getCurrentActivity(), alreadyTried);
      if (cfRule == null) {
        return result;
      }
      ControlFlowCase cfCase =
          cfRule.getControlFlowCase(routingState.getCurrentFromAction(),
                                    routingState.getCurrentOutcome());
      if (cfCase == null) {
        // No case in this rule matches the action and outcome, so its key is excluded and the
        // next, less specific, wildcard rule is tried. For "edit" with rules "edit" and "ed*", a
        // miss on "edit" falls back to "ed*".
        alreadyTried.add(cfRule.getFromActivityId().getLocalActivityId());
      } else {
        boolean executeCase =
            evaluateGuardCondition(cfCase.getGuardCondition());
        if (executeCase) {
          result = cfCase;
          break;
        } else {
          // A matching case whose guard is false also excludes its whole rule. Other cases of the
          // same rule are not tried again.
          alreadyTried.add(cfRule.getFromActivityId().getLocalActivityId());
        }
      }
    }
    return result;
  }

  /**
   * A missing guard always passes. A Boolean is used as is, a String is parsed with
   * Boolean.parseBoolean ("TRUE" gives true), and null or any other type fails the guard.
   */
  private boolean evaluateGuardCondition(String guardCondition) {
    if (guardCondition != null) {
      Object value =
          ELInterface.getInstance().getExpression(guardCondition, null, null);
      if (value != null) {
        if (value instanceof Boolean) {
          return ((Boolean)value).booleanValue();
        } else if (value instanceof String) {
          return Boolean.parseBoolean((String)value);
        }
      }
      return false;
    }
    return true;
  }



  /**
   * Publish pre-navigate event if needed.
   * @param adfcContext AdfcContext adfcContext
   * @param routingState RoutingState
   * @param activityImpl ActivityLogic representing the activity
   *    to be executed.
   * @return boolean to indicate if execution should continue or not.
   */
  private boolean publishPreNavigateEvent(AdfcContext adfcContext, 
                                          RoutingState routingState,
                                          ActivityLogic activityImpl) {
    // Activities that do not publish the event always proceed.
    if (!activityImpl.canPublishPreNavigateEvent()) {
      return true;
    }
    RequestState requestState = adfcContext.getRequestState();
    try {
      requestState.publishPreNavigateEvent();
      return true;
    } catch (AbortProcessingException ape) {
      if (LOG.isFine()) {
        ActivityId activityId = routingState.getCurrentActivity();
        LOG.fine("ADFc: AbortProcessingException during pre-navigate event. " +
            "Navigation to activity '" + activityId.toString() + "' is canceled.");
      }
      // An abort ends routing quietly without an exception; other exceptions from listeners
      // propagate.
      routingState.setRoutingComplete(true);
      return false;
    }
  }

  /**
   * Checks for the condition to cancel navigation.
   *
   * @param adfcContext AdfcContext adfcContext
   * @param currentActivityId ActivityId for the current activity
   * @param nextActivityId ActivityId for the next activity
   * @param activity Activity
   * @param fromAction String from action
   * @param outcome String outcome
   * @return true if navigation can/should not occur
   */
  private boolean cancelNavigationCheck(AdfcContext adfcContext, 
                                        ActivityId currentActivityId,
                                        ActivityId nextActivityId, 
                                        Activity activity, 
                                        String fromAction,
                                        String outcome) {

    // Routing that starts from no activity, as in URL, dialog, save point and exception handler
    // entry, is never cancelled.
    if (currentActivityId == null) {
      // There is no current activity to navigate away from.
      return false;
    } 

    RootViewPortContextImpl rootViewPort = adfcContext.getCurrentRootViewPort();
    PageFlowStackEntry criticalEntry = rootViewPort.getCriticalTaskFlowStackEntry();

    // Inside a task flow without a critical task flow stack entry, navigation
    // is not checked.
    if ((adfcContext.getCurrentTaskFlowId() != null) && (criticalEntry == null)) {
      // Inside a task flow the check applies only when the root view port has a critical task flow
      // stack entry.
      return false;
    }

    // A dialog outcome that leads to a view activity is allowed.
    boolean dialogOutcome = AdfvInterface.getInstance().isDialogRequestOutcome(outcome);
    // Opening a dialog on a view is never blocked by dirty data.
    if (dialogOutcome && activity.getType().equals("view")) {
      return false;
    }

    // Now we take a look at the DirtyPageHandler to see if navigation must be
    // cancelled and confirmed.
    boolean cancelNavigation = false;
    Map<String, Object> requestMap =
      JsfInterface.getInstance().getRequestMap();
    // Without a dirty page context in the request map, navigation is never cancelled.
    Object value = requestMap.get("oracle.adf.controller.dirtyContext");
    DirtyPageHandler.DirtyPageContext dirtyHandler =  null;
    if (value instanceof DirtyPageHandler.DirtyPageContext) {
      dirtyHandler = (DirtyPageHandler.DirtyPageContext)value;
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      if (viewPort.isDataDirty()) {
        cancelNavigation = true;
        // A dirty view port cancels by default. The exceptions below apply only to non url-view
        // targets when the task flow context is dirty as well.
        if (!activity.getType().equals("url-view") && viewPort.getTaskFlowContext().isDataDirty()) {
          TaskFlowId nextTaskFlowId = nextActivityId.getTaskFlowId();
          TaskFlowId currentTaskFlowId = currentActivityId.getTaskFlowId();
          // Both activities must belong to bounded task flows for the transaction rules to apply.
          if (nextTaskFlowId != null && currentTaskFlowId != null) {
            TaskFlowDefinition taskFlowDef =
              MetadataService.getInstance().getTaskFlowDefinition(currentTaskFlowId);
            TransactionType parentTransType = null;
            if (taskFlowDef != null) {
              parentTransType = taskFlowDef.getTransactionType();
            }
            // no dirty data confirmation if the parent has no transaction type
            if (parentTransType != null) {
              // Navigation within the same task flow is allowed.
              if (currentTaskFlowId.equals(nextTaskFlowId)) {
                cancelNavigation = false;
              } else {
                // Navigation into a task flow that does not start a new
                // transaction is allowed.
                TaskFlowDefinition subTaskFlowDef =
                  MetadataService.getInstance().getTaskFlowDefinition(nextTaskFlowId);
                TransactionType subTransType = null;
                if (subTaskFlowDef != null) {
                  subTransType = subTaskFlowDef.getTransactionType();
                }
                // Entering a task flow that does not start a new transaction is allowed; a target
                // with no transaction type keeps the navigation cancelled.
                if (subTransType != null && !subTransType.equals(TransactionType.NEW_TRANSACTION)) {
                  cancelNavigation = false;
                }
              }
            }
          } else if (!viewPort.isRootViewPort() && activity.getType().equals("url-view") && 
                     rootViewPort.isDataDirty()) {
             cancelNavigation = true;
          }
        }
          
        // See if navigation is STILL cancelled after above special checks
        if (cancelNavigation) {
          // The token records the view port, the submitted activity, the action and the outcome,
          // and is handed to the dirty page handler for confirmation.
          NavigationConfirmationToken nct =
            new NavigationConfirmationToken(viewPort.getViewPortId(),
                                            viewPort.getSubmittedActivityId(adfcContext),
                                            fromAction,
                                            outcome);
          String token =
            NavigationConfirmationToken.putNavigationConfirmationToken(adfcContext, nct);
          dirtyHandler.confirmNavigation(token);
        }
      }
      // true makes doRouting stop and return true without reaching the target.
      return cancelNavigation;
    }
    return false;
  }

  /**
   * Gets the best control flow rule from the supplied page flow, which matches
   * the specified activity id.
   * <p>
   * Matching begins with a direct match of the activity id, returning the
   * non-wildcard control flow rule if one is found for the activity id. If none
   * was mapped to that specific activity id, then we start scanning from the
   * very end of the local activity id string, removing one character at a time
   * and appending an asterisk.
   *
   * @param adfcContext AdfcContext context to work in.
   * @param pageFlow the collection of activities to look into.
   * @param fromId ActivityId the exact activity id to look for.
   * @param excludeSet Set of keys to exclude.
   * @return ControlFlowRule
   */
  private ControlFlowRule getBestControlFlowRule(AdfcContext adfcContext, 
                                                 PageFlow pageFlow, 
                                                 ActivityId fromId,
                                                 Set<String> excludeSet) {
    ControlFlowRule result = null;
    // Get the control flow rules.
    Map<ActivityId, ? extends ControlFlowRule> cfRules = pageFlow.getControlFlowRules();
    // First, try a direct match.
    if ((fromId != null) && !excludeSet.contains(fromId.getLocalActivityId())) {
      result = cfRules.get(fromId);
    }
    // Then try successive truncations...
    if (result == null) {
      if (fromId != null) {
        char[] localActivityId = fromId.getLocalActivityId().toCharArray();
        // Truncation never tries the full id with an asterisk; for i = 0 the key is "*" alone.
        for (int i = localActivityId.length-1; i >= 0; i--) {
          String key = new String(localActivityId, 0, i) + "*";
          if (!excludeSet.contains(key)) {
            ActivityId keyId = new ActivityId(fromId.getTaskFlowId(), key);
            // Rules are keyed by the task flow of fromId plus the wildcard key. For local id
            // "edit" the keys tried after the direct match are "edi*", "ed*", "e*" and finally
            // "*", and the longest prefix that has a rule wins.
            result = cfRules.get(keyId);
          }        
          if (result != null) {
            return result;
          }
        }
      } else {
        if (!excludeSet.contains("*")) {
          // Without a from activity only the "*" rule of the current task flow can match.
          ActivityId wildcard = new ActivityId(adfcContext.getCurrentTaskFlowId(), "*");
          result = cfRules.get(wildcard);
        }
      }
    }
    return result;
  }


  /**
   * Return the NavigationCase associated with the given outcome from the given 
   * context.
   * 
   * @param adfcContext the ADFc context.
   * @param fromAction the action.
   * @param fromOutcome the outcome of the action.
   * @return the NavigationCase which matches the criteria specified.
   */
  public NavigationCase getNavigationCase(AdfcContext adfcContext, 
                                          String fromAction, 
                                          String fromOutcome) {
    // Returns null outside an initialized ADFc request, when no case matches, or when the target
    // is not a view.
    NavigationCase result = null;
    JsfInterface jsf = JsfInterface.getInstance();
    if (jsf.isFacesContextPresent() &&
        AdfcContext.isRequestInitialized(jsf.getExternalContext())) {
      // Find the viewport within the current context.
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      ActivityId currentActivityId = viewPort.getViewActivityId();
      // Create a routing state in which to contain the activities visited
      // during control flow processing.
      RoutingStateImpl routingState = new RoutingStateImpl(currentActivityId,
                                                       fromAction, fromOutcome);
      // Find the control flow case that corresponds to the information in the
      // routing state.
      ControlFlowCase cfCase = findControlFlowCase(adfcContext, routingState);
      if (cfCase != null) {
        Activity activity =
            getActivity(adfcContext, cfCase.getTargetActivityId(), routingState);
        if (activity != null && activity.getType().equals("view")) {
          result = convertCfCaseToNavCase(cfCase, currentActivityId.getViewId());
        }
      }
    }
    return result;
  }

  /**
   * Return a Map containing all possible navigation cases for views in the
   * current page flow. The Map key is the "from viewId" and the value is a Set
   * of NavigationCases.
   * 
   * @return a Map of NavigationCases.
   */
  public Map<String, Set<NavigationCase>> getNavigationCases() {
    // Without a Faces context or an initialized request, the map returned is empty and modifiable.
    Map<String, Set<NavigationCase>> result = new HashMap<String, Set<NavigationCase>>();
    JsfInterface jsf = JsfInterface.getInstance();
    if (jsf.isFacesContextPresent() &&
        AdfcContext.isRequestInitialized(jsf.getExternalContext())) {
      MetadataService metadataService = MetadataService.getInstance();
      PageFlow currentPageFlow = StateUtils.getCurrentPageFlow();
      // With no current page flow or no rules, an empty unmodifiable map is returned.
      if (currentPageFlow != null && currentPageFlow.getControlFlowRules().size() > 0) {
        Map<String, ControlFlowCase> defaultCaseMap = new HashMap<String, ControlFlowCase>();
        Map<ActivityId, ? extends ControlFlowRule> cfRules 
          = currentPageFlow.getControlFlowRules();
        for (Map.Entry<ActivityId, ? extends ControlFlowRule> entry : cfRules.entrySet()) {
          ActivityId activityId = entry.getKey();
          Activity activity = metadataService.getActivity(activityId);
          // Rules whose from activity is unknown to the metadata are converted as well.
          if (activity == null || activity.getType().equals("view")) {
            ControlFlowRule cfRule = entry.getValue();
            String fromId = activityId.getViewId();
            convertControlFlowCases(result, fromId, cfRule.getActionAndOutcomeCases());
            convertControlFlowCases(result, fromId, cfRule.getActionOnlyCases());
            convertControlFlowCases(result, fromId, cfRule.getOutcomeOnlyCases());
            if (cfRule.getDefaultCase() != null) {
              // The map is reused for every rule; its key is never read by
              // convertControlFlowCases.
              defaultCaseMap.clear();
              defaultCaseMap.put("default", cfRule.getDefaultCase());
              convertControlFlowCases(result, fromId, defaultCaseMap);
            }
          }
        }
      }
      // Once all control flow rules and cases have been processed, mark
      // all the sets in result as unmodifiable.
      for (Map.Entry<String, Set<NavigationCase>> entry : result.entrySet()) {
        Set<NavigationCase> navCases = entry.getValue();
        navCases = Collections.unmodifiableSet(navCases);
        result.put(entry.getKey(), navCases);
      }
      // Then mark result as unmodifiable.
      result = Collections.unmodifiableMap(result);
    }
    return result;
  }

  private void convertControlFlowCases(Map<String, Set<NavigationCase>> navCases, 
                                       String fromId, 
                                       Map<String, ? extends ControlFlowCase> cfCases) {
    MetadataService metadataService = MetadataService.getInstance();
    for (Map.Entry<String, ? extends ControlFlowCase> entry : cfCases.entrySet()) {
      ControlFlowCase cfCase = entry.getValue();
      // A view id gets an entry only once at least one case targets a view or an unknown activity.
      // Equal navigation cases collapse in the HashSet.
      Set<NavigationCase> navCaseSet = navCases.get(fromId);
      Activity activity = metadataService.getActivity(cfCase.getTargetActivityId());
      if (activity == null || activity.getType().equals("view")) {
        if (navCaseSet == null) {
          navCaseSet = new HashSet<NavigationCase>();
          navCases.put(fromId, navCaseSet);
        }
        NavigationCase navCase = convertCfCaseToNavCase(cfCase, fromId);
        navCaseSet.add(navCase);
      }
    }
  }

  private NavigationCase convertCfCaseToNavCase(ControlFlowCase cfCase, String fromViewId) {
    MetadataService metadataService = MetadataService.getInstance();
    boolean redirect = false;
    Bookmark bookmark = null;
    Activity activity = metadataService.getActivity(cfCase.getTargetActivityId());
    // The target activity may not be found in the metadata.
    if (activity != null) {
      // Callers pass only view targets or unknown ones, so the cast applies to view activities. An
      // unknown target yields no redirect and no view parameters.
      View viewActivity = (View)activity.getMetadataObject();
      bookmark = viewActivity.getBookmark();
      // A bookmark forces redirect even when the view itself does not ask for one.
      redirect = viewActivity.isRedirect() || (bookmark != null);
    }
    String fromAction = cfCase.getFromAction();
    String fromOutcome = cfCase.getFromOutcome();
    String condition = cfCase.getGuardCondition();
    String toViewId = cfCase.getTargetActivityId().getViewId();
    // View params are only included when the target view has a bookmark.
    boolean includeViewParams = (bookmark != null);

    Map<String, List<String>> params = null;
    // Params stay null without a bookmark or when it has no URL parameters; each parameter becomes
    // a single-value list holding its value expression.
    if (includeViewParams && bookmark.getUrlParameters().size() > 0) {
      params = new HashMap<String, List<String>>();
      for (UrlParameter urlParam : bookmark.getUrlParameters().values()) {
        String name = urlParam.getName();
        List<String> values = new ArrayList<String>(1);
        values.add(urlParam.getValueExpression());
        params.put(name, values);
      }
    }
    return new NavigationCase(fromViewId,
                              fromAction,
                              fromOutcome,
                              condition,
                              toViewId,
                              params,
                              redirect,
                              includeViewParams);
  }

  private Activity getActivity(AdfcContext adfcContext, 
                               ActivityId activityId,
                               RoutingState routingState) {
    Object o = null;
    // The redirect sentinel has no metadata; it becomes a redirect view for the URL taken from the
    // outcome. A null URL only logs a warning, and the null result then makes doRouting throw
    // NO_ACTIVITY_METADATA.
    if (activityId.equals(OutcomeUtils.REDIRECT_REQUEST_ID)) {
      String currentOutcome = routingState.getCurrentOutcome();
      String url = OutcomeUtils.getRequestedUrl(adfcContext, routingState.getCurrentOutcome());
      if (url == null) {
        LOG.warning("BAD_REDIRECT_OUTCOME", currentOutcome);
      } else {
        if (LOG.isFine()) {
          String msg = String.format("ADFc: redirect outcome %s encountered, " +
                       "redirecting to URL %s", currentOutcome, url);
          LOG.fine(msg);
        }
        o = new OutcomeRedirectUrlView(url);
      }
    } else {
      MetadataService metadataService = MetadataService.getInstance();
      o = metadataService.getActivity(activityId);
      // The custom handler is asked only for ids it produced in this step; unknown ids from
      // metadata rules stay null.
      if ((o == null) && routingState.isCustomNavigationPerformed()) {
        o =
            getCustomNavigationHandler().getActivity(FacesContext.getCurrentInstance(),
                                                     activityId);
      }
    }
    return (Activity)o;
  }

  AdfcNavigationHandler getCustomNavigationHandler() {
    AdfcNavigationHandler handler = null;
    // First, try to get the navigation handler from the application scope.
    Map<String, Object> appScope = JsfInterface.getInstance().getApplicationMap();
    // Both the handler found and the no-op fallback are cached in application scope, so the
    // service registry is normally searched once per application.
    handler = (AdfcNavigationHandler)appScope.get(NAV_HANDLER_SERVICE_NAME);
    // If a navigation handler is not found in the application scope, 
    // try to get it using the service registry. 
    if (handler == null) {
      List<AdfcNavigationHandler> handlers = ServiceUtil.getServices(AdfcNavigationHandler.class.getName());
      if (handlers != null && handlers.size() > 0) {
        // With several registered handlers only the first is used. A null adapter result falls
        // through to the no-op handler, so this method does not return null.
        handler = AdfcNavigationHandlerAdapter.adapt(handlers.get(0));
        if (handler != null && LOG.isFine()) {
          LOG.fine(String.format("ADFc: loaded custom navigation handler of type '%s'.",
                                 handler.getClass().getName()));
        }
      }
      // If no navigation handler is found anywhere, function
      // should still work.
      if (handler == null) {
        handler = new NoOpNavigationHandler();
      }
      
      appScope.put(NAV_HANDLER_SERVICE_NAME, handler);
    }
    return handler;
  }

  /**
   * Static so it can be used without the engine instance; a no-op provider is cached when none is
   * registered.
   */
  public static AdfcActivityProvider getCustomActivityProvider() {
    AdfcActivityProvider handler = null;
    // First, try to get the activity provider from the application scope.
    Map<String, Object> appScope = JsfInterface.getInstance().getApplicationMap();
    handler =
        (AdfcActivityProvider)appScope.get(AdfcActivityProvider.class.getName());
    // If a activity provider is not found in the application scope, 
    // try to get it using the service registry. 
    if (handler == null) {
      // Same lookup and caching as the navigation handler, but the provider is used without an
      // adapter.
      List<AdfcActivityProvider> caps =
          ServiceUtil.getServices(AdfcActivityProvider.class.getName());
      if (caps != null && !caps.isEmpty()) {
        handler = caps.get(0);
      }
      // If no activity provider is found anywhere, function
      // should still work.
      if (handler == null) {
        handler = new NoOpActivityProvider();
      }
      appScope.put(AdfcActivityProvider.class.getName(), handler);
    }
    return handler;
  }

  /**
   * Navigates nowhere, so routing falls back to the routing state and the control flow rules.
   */
  static final class NoOpNavigationHandler extends AdfcNavigationHandler {
    @Override
    public ActivityId handleNavigation(FacesContext context,
                                             String fromAction,
                                             String outcome) {
      return null;
    }

    @Override
    public Activity getActivity(FacesContext context,
                                      ActivityId activityId) {
      return null;
    }
  }

  /**
   * Resolves nothing; used when no activity provider is registered.
   */
  static final class NoOpActivityProvider extends AdfcActivityProvider {
    @Override
    public Activity getActivity(FacesContext context,
                                      ActivityId activityId) {
      return null;
    }
    @Override
    public ActivityId getActivityId(TaskFlowId taskFlowId,
                                    String viewId) {
      return null;
    }
  }
}
