package oracle.adfinternal.controller.activity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.Outcome;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowReturn;
import oracle.adf.controller.metadata.model.TransactionResolution;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.StateTracker;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerMetricDef;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.TaskFlowStatus;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.StateUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;
import oracle.adfinternal.controller.util.model.ModelExceptionHandler;
import oracle.adfinternal.controller.util.model.TaskFlowSavepoint;

/**
 * This class represents the runtime implementation of the task-flow-return
 * activity.
 * <p>
 * <b>Warning</b>: This class is not part of the supported ADF Controller API.
 * Applications may not directly access this class or any classes within this
 * package.
 */
public class TaskFlowReturnActivityLogic extends ActivityLogicImpl
{
  /** {@inheritDoc} */
  @Override
  public void execute(
    AdfcContext adfcContext,
    RoutingState routingState,
    Object metadata)
  {
    // The timer is stopped only when the method runs to its end, but the finally block always
    // cleans it up, including on the early return after a failed commit and on any exception.
    Timer returnTimer =
      LogUtils.getTimer(ControllerTimerDef.ACTIVITY_TASKFLOW_RETURN_EXECUTE);
    try
    {
      returnTimer.start();
      TaskFlowReturn taskflowReturnDef = (TaskFlowReturn)metadata;

      // Read permission is checked before any state is read or changed.
      checkReadPermission(routingState);

      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      ActivityId taskFlowActivityId =
        StateUtils.getCurrentTaskFlowId(viewPort);
      TaskFlowCall taskflowCall =
        getTaskFlowCall(taskFlowActivityId);

      TaskFlowId taskFlowId =
        StateUtils.getCurrentTaskFlowDefinitionId(viewPort);
      TaskFlowDefinition taskFlowDef =
        MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);

      if (LOG.isFine())
      {
        String msg = String.format(
          "ADFc: executing task flow return from %s.",
          taskFlowId.toString());
        LOG.fine(msg);
      }

      // Invoke the finalizer, if any.
      invokeFinalizer(taskFlowDef);

      // Return values are evaluated after the finalizer has run and while the returning task flow
      // is still on top of the stack with its pageFlowScope intact. Both are torn down further on,
      // so moving this call later would evaluate the expressions in the caller's context or
      // against an emptied scope.
      Map<String, Object> returnValues = getReturnValues(taskFlowDef);

      // Retrieve the top of the stack, so that we can retrieve the
      // the transaction savepoint, if any.
      PageFlowStackEntry stackEntry =
        viewPort.getPageFlowStack().peek();

      // Resolve the transaction based on the transaction-resolution.
      if (!resolveTransaction(taskflowReturnDef.getOutcome(), stackEntry,
                              routingState.getModelExceptionHandler()))
      {
        // Commit failed.
        // Suppress return processing, stock the stop state and return.
        routingState.setCurrentOutcome(null);
        // The stack is not popped on a failed commit, so the task flow stays active. The current
        // activity remains the task flow call and routing stops for this request.
        routingState.setCurrentFromAction(null);
        routingState.setCurrentActivity(taskFlowActivityId);
        routingState.setNextActivity(null);
        routingState.setRoutingComplete(true);
        return;
      }

      // If a view has been used, release its binding container.
      if (viewPort.isViewReachedInPageFlow())
      {
        ActivityId currentView = viewPort.getViewActivityId();
        if (currentView != null)
        {
          String path = currentView.getViewId();
          path = viewPort.getPhysicalURI(path);
          AdfmInterface.getInstance().releaseBindingContainer(viewPort, path);
        }
      }

      // Propagate the outcome back to the view layer, if this is a dialog.
      if ((taskflowCall != null) && (taskflowCall.runAsDialog()))
      {
        // The view layer is notified before pageFlowScope is cleared and the task flow popped.
        // notifyViewLayer reads the viewport's current view-reached state.
        notifyViewLayer(adfcContext, taskflowCall, returnValues);
      }

      // Remove pageFlowScope
      viewPort.getPageFlowScopeMap(adfcContext).clear();

      // The return URL must be read before popTaskFlow, because after the pop, peek() yields the
      // caller's entry. A non-null value marks a remote caller and selects the redirect branch
      // below.
      String returnUrl = null;

      // If this a remote task flow, build a return URL to return from the
      // task flow.
      returnUrl = viewPort.getPageFlowStack().peek().getReturnUrl();
      String outcome = taskflowReturnDef.getOutcome().getName();
      boolean reentryAllowed = taskflowReturnDef.getOutcome().isReentryAllowed();
      
      // Pop the taskflow off the pageFlowStack.
      viewPort.popTaskFlow(adfcContext, outcome, reentryAllowed);
      
      // If we are not a root viewport, the page flow stack is empty
      // and there wasn't a taskflow call, keep the return values on the
      // viewport.
      if (!viewPort.isRootViewPort()
              && viewPort.getPageFlowStack().size() == 0
              && taskflowCall == null)
      {
        // It's a child viewport.
        viewPort.setViewPortReturnValues(returnValues);
      }


      // If the view was reached in this taskflow, close down any child
      // viewports.
      ControllerState controllerState =
        adfcContext.getControllerState();

      // stackEntry was peeked before the pop, so this still tests the entry of the task flow being
      // returned from, not the caller's.
      if (stackEntry.isViewReached())
      {
        for (String childId : viewPort.getChildViewPortIds())
        {
          ViewPortContextImpl child = controllerState.getViewPort(childId);
          // Always queue the release, also for the current viewport.
          controllerState.queueViewPortRelease(child);
        }
      }

      // Release the data control frame.
      releaseDCFrame(adfcContext, stackEntry);

      // If the returning-to taskflow is of the "new window dialog"-kind then
      // fix up the current viewport to be the dialog's parent. This needs to
      // so that:
      // 1.  the current activity refers to the root tf that is entered on the
      //     affected root viewport because the root viewport must be the view
      //     root viewport when not inside a tf of its own
      // 2.  the canNavigateTo() etc. calculations will be done with respect to
      //     the view root viewport and not the dialog's temporary viewport
      if (viewPort.isRootViewPort() &&
          viewPort.getRootViewPortImpl().isNewWindowDialog() &&
          viewPort.getPageFlowStack().peek().getTaskFlowDefinitionId() == null)
      {
        // From here on, viewPort refers to the dialog's parent. The stack-size check, the view
        // activity reset and the viewport release below therefore act on the parent.
        String parentViewPortId =
          viewPort.getRootViewPortImpl().getDialogParentViewPortId();

        controllerState.setCurrentViewPort(adfcContext, parentViewPortId);
        viewPort = adfcContext.getCurrentViewPort();
      }

      // If we returned locally, then we can do it all here.
      if (returnUrl == null)
      {
        // Record the return values in the caller evaluation context.
        // (This can access the model layer and the ADF view layer).
        storeReturnValues(taskflowCall, returnValues);

        // Invoke the after-listener, if any.
        if (taskflowCall != null)
        {
          // The after-listener runs only after storeReturnValues, so it sees the caller's return
          // value expressions already set. It runs only for a local return that has a task flow
          // call.
          String listener = taskflowCall.getAfterListener();
          if (listener != null)
          {
            StringBuilder sb = new StringBuilder(
              "after listener in task flow call activity with ID = ");
            sb.append(taskflowCall.getIdAttribute());
            String resourceName =
              taskflowCall.getParsingContext().toString();
            try
            {
              String calledTaskFlowId =
                TaskFlowCallActivityLogic.getTaskFlowDefinitionId(taskflowCall).toString();
              
              Timer afterListenerTimer = 
                  LogUtils.getTimer(ControllerTimerDef.TASKFLOW_AFTER_LISTENER,
                                    new String[] {calledTaskFlowId} );
              String msg = null;
              if (LOG.isFinest())
              {
                StringBuilder sb2 = new StringBuilder(sb.toString());
                sb2.append(" defined in ");
                sb2.append(resourceName);
                msg = sb2.toString();
              }
              ELInterface.getInstance().invokeMethod(
                listener,
                null,
                null,
                msg,
                afterListenerTimer);

            }
            catch (Exception e)
            {
              // Any failure of the listener is logged and rethrown wrapped, with the listener
              // expression, the activity description and the resource name as arguments.
              LOG.warning("INVOKE_METHOD_FAILED", e);
              throw new ActivityLogicException(
                ExceptionKey.INVOKE_METHOD_FAILED,
                e,
                new Object[] {listener, sb.toString(), resourceName});
            }
          }
        }
      }
      // The "remote" case.  The difficulty here is that the return values
      // have to be smuggled back via the URL.
      else
      {
        returnUrl = buildReturnUrl(returnUrl,
                                   taskFlowId,
                                   taskflowReturnDef.getOutcome().getName(),
                                   returnValues);

        if (LOG.isFine())
        {
          String msg = String.format(
            "ADFc: issuing remote task flow return redirect, taskFlowId=%s, return URL=%s",
            taskFlowId.toString(), returnUrl);
          LOG.fine(msg);
        }

        // Issue a redirect.
        JsfInterface.getInstance().redirectToUrl(returnUrl);
        // Tell those in charge that routing is done for this request.
        routingState.setRoutingComplete(true);
        
        // A plain prefix test against this application's absolute root action URL. Only a return
        // URL outside it queues the viewport for release.
        String thisApp = JsfInterface.getInstance().getAbsoluteActionURL("/");
        if (!returnUrl.startsWith(thisApp))
        {
          // only close the vp if we don't return to ourselves
          // (to our own app server).
          adfcContext.getControllerState().queueViewPortRelease(viewPort);
        }

      }

      // Record the activity
      routingState.setCurrentOutcome(taskflowReturnDef.getOutcome().getName());
      routingState.setCurrentFromAction(null);

      // When return from the remote task flow, the target of the return
      // should analyze the outcome and decide what to do next.  The
      // current activity in this case will be the entered activity
      // (task flow call) in the remote, not the outcome.
      routingState.setCurrentActivity(taskFlowActivityId);

      // Since we are changing the current activity, we need to reset
      // the next activity.
      routingState.setNextActivity(null);

      // If we are crawling out of the last task flow, then we
      // should clean up other state and indicate routing is done.
      if (viewPort.getPageFlowStack().size() == 0)
      {
        // The last task flow has been left, so the viewport no longer has a current view.
        viewPort.setViewActivityId(adfcContext, null);
        routingState.setRoutingComplete(true);
      }
      
      // When returning from a task flow that runs as a dialog, stop
      // any further routing during the return processing.
      if ((taskflowCall != null) && (taskflowCall.runAsDialog()))        
      {        
        // This applies to both the local and the remote branch, even when the stack is not empty.
        routingState.setRoutingComplete(true);
      }
      
      returnTimer.stop();
    }
    finally
    {
      returnTimer.cleanup();
    }
  }

  @Override
  public boolean canPublishPreNavigateEvent()
  {
    // Task flow return always allows the pre-navigate event to be published.
    return true;
  }

  /**
   * Entry point for the "return from remote task flow" call.  This
   * is is an interesting one because it is invoked by the remote return
   * filter in the entry from the remote caller, not from an activity in
   * this device.
   * @param adfcContext
   * @param routingState
   * @param taskFlowId
   * @param outcome
   * @param returnValues
   */
  public void returnFromRemoteTaskFlow(
    AdfcContext adfcContext,
    RoutingState routingState,
    TaskFlowId taskFlowId,
    String outcome,
    Map<String, Object> returnValues)
  {
    // A null task flow id is shown as "<null>" so the timer and the log lines do not throw.
    Timer returnFromRemoteTimer =
       LogUtils.getTimer(ControllerTimerDef.TASKFLOW_RETURN,
                         new String[] {
                            (taskFlowId == null)?
                                      "<null>" : taskFlowId.toString()});
    try
    {
      returnFromRemoteTimer.start();

        if (LOG.isFine())
        {
          LOG.fine("ADFc: return from remote taskflow; [remote-taskflow, outcome] = ["+ ((taskFlowId == null)? "<null>" : taskFlowId.toString()) + ", " + outcome + "]");
          String msg = String.format(
            "ADFc: Controller's session token value = %s.",
            adfcContext.getControllerState().getTokenGenerator().getSessionIdentifier());
          LOG.fine(msg);
        }

        ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();

        // Verify that a remote task flow call is outstanding.
        PageFlowStackEntry entry = viewPort.getPageFlowStack().peek();
        // A remote return is accepted only when the top entry is a bounded task flow entry flagged
        // as a remote call. Anything else, including an empty stack, throws
        // INVALID_REMOTE_TASK_FLOW_RETURN.
        if ((entry == null) ||
            (entry.getTaskFlowDefinitionId() == null) ||
            (!entry.isRemoteTaskFlowCall()))
        {
          if (LOG.isFine())
          {
            String msg = String.format(
              "ADFc: Remote task flow call not outstanding; returned taskFlowId=%s.",
              (taskFlowId == null) ?
                "<null>" : taskFlowId.toString());
            LOG.fine(msg);
          }

          ActivityLogicException ex =
            new ActivityLogicException(ExceptionKey.INVALID_REMOTE_TASK_FLOW_RETURN, null);
          LOG.severe(ex);
          throw ex;
        }

        // Verify that the task ID matches
        TaskFlowId calledTaskFlowId =
          StateUtils.getCurrentTaskFlowDefinitionId(viewPort);
        // A null returned id never equals the called id, so it is rejected here with
        // INVALID_RETURN_ID.
        if (!calledTaskFlowId.equals(taskFlowId))
        {
          if (LOG.isFine())
          {
            String msg = String.format(
              "ADFc: Returned taskFlowId does not match called taskFlowId;  called=%s, returned=%s.",
                (calledTaskFlowId == null)  ?
                  "<null>" : calledTaskFlowId.toString(),
                taskFlowId);
            LOG.fine(msg);
          }

          ActivityLogicException ex =
            new ActivityLogicException(ExceptionKey.INVALID_RETURN_ID, null,
                                       new Object[] {calledTaskFlowId, taskFlowId});
          LOG.severe(ex);
          throw ex;
        }

        ActivityId taskFlowActivityId =
          StateUtils.getCurrentTaskFlowId(viewPort);

        // The call activity is resolved from the entry still on top, before the pop below removes
        // it.
        TaskFlowCall taskflowCall = getTaskFlowCall(taskFlowActivityId);

        // Propagate the outcome back to the view layer, if this is a dialog.
        // No transaction support is provided here.
        if (taskflowCall.runAsDialog())
        {
          notifyViewLayer(adfcContext, taskflowCall, returnValues);
        }

        // Pop the taskflow off the pageFlowStack.
        viewPort.popTaskFlow(adfcContext, outcome, false);

        // Record the return values
        storeReturnValues(taskflowCall, returnValues);

        // Record the activity, in this case, the last activity executed
        // in this tasflow as read from the page flow entry record.
        routingState.setCurrentOutcome(outcome);
        routingState.setCurrentFromAction(null);
        routingState.setCurrentActivity(taskFlowActivityId);

        // Since we are changing the current activity, we need to reset the
        // next activity.
        routingState.setNextActivity(null);
      // Unlike execute, this path runs no finalizer, resolves no transaction and does not clear
      // pageFlowScope before the pop.
      returnFromRemoteTimer.stop();
    }
    finally
    {
      returnFromRemoteTimer.cleanup();
    }
  }

  /**
   * Entry point for forced abandonment of a taskflow.
   * <p>
   * This method contains the code for abandoning a taskflow that would
   * occur whether the activity was encountered during the normal
   * processing of a return from a task flow or when a window is closed.
   * <p>
   * The pageFlowStackEntry must be passed into this method since,
   * it might not be the one currently on the top of the stack.
   * @param adfcContext
   * @param stackEntry
   */
  public void abandonTaskFlow(
    AdfcContext adfcContext,
    PageFlowStackEntry stackEntry)
  {
    // The entry is passed in because it need not be the top of the stack. A null entry is rejected
    // before any state changes.
    if (stackEntry == null)
      throw new ActivityLogicException(ExceptionKey.INVALID_STACK_ID, null);
    TaskFlowId taskFlowId = stackEntry.getTaskFlowDefinitionId();
    // An entry without a task flow definition id is labelled "unbounded" in the timer and the log.
    String taskflow = (taskFlowId == null) ?
      "unbounded" : taskFlowId.toString();

    Timer abandonTaskFlowTimer =
       LogUtils.getTimer(ControllerTimerDef.TASKFLOW_ABANDON,
                         new String[] {taskflow});
    try
    {
      abandonTaskFlowTimer.start();
      if (LOG.isFine())
        LOG.fine("ADFc: Abandoning taskflow " + taskflow);

      // Invoke the finalizer if we have a taskflowId (meaning that we
      // entered a task flow, not just a forward only page) and the
      // entry is not for a remote task flow call.  (We can't call the
      // finalizer for a remote task flow because it isn't there).
      if (taskFlowId != null && !stackEntry.isRemoteTaskFlowCall())
      {
        MetadataService metadataService = MetadataService.getInstance();
        TaskFlowDefinition taskFlowDef =
          metadataService.getTaskFlowDefinition(taskFlowId);
        invokeFinalizer(taskFlowDef);
      }

      // If the transaction was started by the taskflow, roll it back.
      // If a simple save point was created, restore and release it.
      abandonTransaction(adfcContext, stackEntry);

      // Remove pageflow-scope.
      Map<String, Object> pageFlowScope = stackEntry.getPageFlowScope(adfcContext);
      // pageFlowScope is cleared before the entry is marked ABANDONED, so the scope is emptied
      // even though the entry stays in the stack.
      pageFlowScope.clear();
      
      // Set the task flow to abandoned state.
      stackEntry.setTaskFlowStatus(TaskFlowStatus.ABANDONED);

      abandonTaskFlowTimer.stop();
    }
    finally
    {
      abandonTaskFlowTimer.cleanup();
    }
  }

  /**
   * Evaluate the return parameters for a taskflow.
   * These values may be passed to one of the following, as appropriate:<br>
   *   o  task-flow-call return-value in the caller on a normal return<br>
   *   o  an endOfFlow return processing<br>
   *   o  to the view layer, if it's a dialog return<br>
   *   o  to a new viewportcontext if it's a page flow<br>
   *   o  to the remote caller, if it's a remote page flow<br>
   * @param taskFlowDef
   * @return Map<String, Object> return values in a Map.
   */
  private Map<String, Object> getReturnValues(TaskFlowDefinition taskFlowDef)
  {
    // Build a map of returned parameters.
    Map<String, Object> returnValues = new HashMap<String, Object>();
    // Evaluate each in the context of the task flow, converting to the
    // declared type where one is given.
    Class clazz = null;
    if (LOG.isFine() && !taskFlowDef.getReturnValues().values().isEmpty())
      LOG.fine(String.format("Processing %s return parameters for taskflow %s",
                             taskFlowDef.getReturnValues().values().size(),
                             taskFlowDef.getTaskFlowId()));

    for (NamedParameter outParam : taskFlowDef.getReturnValues().values())
    {
      // Evaluate the value expression.
      String expression = outParam.getValueExpression();

      String className = outParam.getType();
      // Reset on every pass, so a type that failed to resolve does not inherit the class of the
      // previous parameter.
      clazz = null;
      if (className != null)
      {
        try
        {
          // An unknown class name is ignored. The value is then evaluated with a null class, as if
          // no type were declared.
          clazz = Utils.getClassConsideringPrimitives(className, this);
        }
        catch (ClassNotFoundException e)
        {
          // ignore
        }
      }
      
      String msg = null;
      
      if (LOG.isFinest())
      {
        StringBuilder sb = new StringBuilder(
          "task flow return paramter in task flow with ID = ");
        sb.append(taskFlowDef.getIdAttribute());
        sb.append(" defined in ");
        sb.append(taskFlowDef.getParsingContext().getDocumentName());
        msg = sb.toString();
      }


      Object value = Utils.getEvaluatedOrConvertedValue(
        expression, clazz, msg);
      
      if (LOG.isFine())
        LOG.fine(String.format("param name=%s; type=%s; value=%s", 
                               outParam.getName(), className, value));
      // Null results are left out of the map. With three declared parameters of which one
      // evaluates to null, the map holds two entries. Consumers then see null for the missing one
      // through get(), and the remote URL omits it.
      if (value != null)
        returnValues.put(outParam.getName(), value);
    }
    return returnValues;
  }

  private void storeReturnValues(
    TaskFlowCall taskFlowCall,
    Map<String, Object> returnValues)
  {
    // we silently ignore return values if there is no metadata activity
    // for the case of a taskflow return that does not have a taskflow call
    // as in the case of the dialog returns.

    if (taskFlowCall != null)
    {
      // Return values are set in the context of the caller activity.
      // This may be an outcome for a local caller, or a taskFlowCall
      // for a remote caller.  We use the value expression of the
      // "return parameter" from the taskFlowCall
      ELInterface el = ELInterface.getInstance();
      for (ValueMapping mapping : taskFlowCall.getReturnValues().values())
      {
        // A mapping whose name is absent from returnValues still has its expression set, with
        // null.
        Object value = returnValues.get(mapping.getValueName());
        String bindingExp = mapping.getValueExpression();
        el.setExpression(bindingExp, value);
      }
    }
  }

  /**
   * Resolve a transaction based on the outcome and the state of the
   * PageFlowStackEntry.  If a transaction was started by the taskflow
   * being returned from, then commit or rollback is called, based on the
   * transaction-resolution.  If transaction was not started by the
   * taskflow but a simple save point was created, then the save point
   * may be restored if restore is requested and is released.
   * @param outcome The out of taskflow.
   * @param stackEntry The PageFlowStackEntry being returned from.
   * @param exceptionHandler
   * @return boolean if the operation suceeded or not
   */
  private boolean resolveTransaction(
    Outcome outcome,
    PageFlowStackEntry stackEntry,
    ModelExceptionHandler exceptionHandler)
  {
    TransactionResolution resolution =
      outcome.getTransactionResolution();
    DCFrame frame = stackEntry.getDCFrame();
    // Only a commit can report failure. A rollback or the savepoint path always returns true.
    boolean transactionResolved = true; // optimism

    if (stackEntry.isTransactionStarted())
    {
      // Commit only on an explicit commit resolution; anything else
      // rolls the transaction back.
      if (resolution != null &&
          resolution == TransactionResolution.COMMIT)
      {
        transactionResolved = frame.commit(exceptionHandler);
      }
      else
      {
        frame.rollback();
      }
    }
    else
    {
      TaskFlowSavepoint savepoint = stackEntry.getSavepoint();

      if (savepoint != null)
      {
        // A restore, when requested, must happen before the release, which always takes place.
        if (outcome.shouldRestoreSavePoint())
          frame.restoreSavepoint(savepoint);
        frame.releaseSavepoint(savepoint);
      }
    }
    return transactionResolved;
  }
  
  /**
   * Release DCFrame after resolving the transation if any. 
   * @param adfcContext
   * @param stackEntry
   */
  private void releaseDCFrame(AdfcContext adfcContext,
                              PageFlowStackEntry stackEntry)
  {
    // The frame release is queued only if this entry created the frame. The entry's reference is
    // dropped either way.
    if (stackEntry.isDCFrameCreated())
    {      
      adfcContext.getControllerState().queueDCFrameRelease(
        stackEntry.getDCFrame().getName());
    }
    stackEntry.setDCFrame(null);    
  }
  
  /**
   * If the transaction was started by the taskflow, roll it back.
   * If a simple save point was created, restore it (root viewport only)
   * and release it.
   * @param adfcContext
   * @param stackEntry
   */
  private void abandonTransaction(AdfcContext adfcContext,
                                  PageFlowStackEntry stackEntry)
  {
    if (stackEntry != null)
    {      
      DCFrame frame = stackEntry.getDCFrame();
      
      if (stackEntry.isTransactionStarted())
      {          
        // Abandonment always rolls back a transaction the task flow started, regardless of any
        // transaction resolution.
        frame.rollback();
      }
      else
      {
        if (stackEntry.getSavepoint() != null)
        {
          // restore the save point only for the root viewport; always
          // release it
          boolean isRootViewPort = 
              adfcContext.getCurrentViewPort().isRootViewPort();
          
          // The check uses the current viewport, which need not be the one owning stackEntry.
          if (isRootViewPort)
          {
            frame.restoreSavepoint(stackEntry.getSavepoint());
          }
                    
          frame.releaseSavepoint(stackEntry.getSavepoint());          
        }
      }
      
      // release the DCFrame of the abandoned taskflow
      if (stackEntry.isDCFrameCreated())
      {
        adfcContext.getControllerState().
          queueDCFrameRelease(frame.getName());
      }
    }
  }

  private void notifyViewLayer(
    AdfcContext adfcContext,
    TaskFlowCall taskflowCall,
    Map<String, Object> returnValues)
  {
    // The value returned as the result of a dialog is sent back as a
    // parameter in the return event.  If this has been specified in the
    // taskflow call, then we send it the appropriate parameter value.
    // If none is specified, then we send no parameter.
    Object returnValue = null;
    // Without a configured dialog return value name, or when that name has no value, the dialog
    // receives null as its single result. The full map is sent in both cases.
    String returnValueName = taskflowCall.getDialogReturnValue();
    if (returnValueName != null)
      returnValue = returnValues.get(returnValueName);
    AdfvInterface adfv = AdfvInterface.getInstance();
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();

    // A view was reached in the page flow of this viewport.
    boolean case1 = viewPort.isViewReachedInPageFlow();
    // A new window dialog on the root viewport whose view has been displayed.
    boolean case2 = viewPort.isRootViewPort() &&
      ((RootViewPortContextImpl)viewPort).isNewWindowDialog() &&
      viewPort.hasViewBeenDisplayed();

    // Close the dialog for these cases.
    if (case1 || case2)
    {
      adfv.returnFromDialog(returnValue, returnValues);
    }
    // Otherwise queue a return event for the view layer.
    else
    {
      adfv.queueReturnEvent(returnValue, returnValues);
    }
  }
  
  private void invokeFinalizer(TaskFlowDefinition taskFlowDef)
  {
    
    Timer finalizerTimer = 
      LogUtils.getTimer(ControllerTimerDef.TASKFLOW_FINALIZER,
                        new String[] {taskFlowDef.toString()});
    
    // decrement the active taskflow counter

    StateTracker state = LogUtils.getStateTracker(
        ControllerMetricDef.TASKFLOW_ACTIVE, 
        new String[] {taskFlowDef.getTaskFlowId().toString()});
    // The active task flow metric is decremented before the finalizer. This happens even when no
    // finalizer is defined or the finalizer throws, and also on abandonment.
    state.increment(-1);

    // Invoke any definition finalizer
    String binding = taskFlowDef.getFinalizer();
    if (binding != null) {
      try {
        
        String msg = null;
        
        if (LOG.isFinest())
        {
          StringBuilder sb = new StringBuilder(
            "task flow finalizer in task flow with ID = ");
          sb.append(taskFlowDef.getIdAttribute());
          sb.append(" defined in ");
          sb.append(taskFlowDef.getParsingContext().getDocumentName());
          msg = sb.toString();
        }
        
        ELInterface.getInstance().invokeMethod(
          binding,
          null,
          null,
          msg,
          finalizerTimer);
      }
      catch (Exception ex) {
        // A finalizer failure is logged and propagated. In execute this stops the return before
        // the transaction is resolved and before anything is popped.
        throw Utils.createAndLogActivityLogicException(
          ExceptionKey.FINALIZER_EXCEPTION,ex);
      }
    }
  }
  
  private String buildReturnUrl(
    String url,
    TaskFlowId taskFlowId,
    String outcome,
    Map<String, Object> taskFlowReturnValues)
  {
    String result = url;
    // Amend URL to add the task-flow-id parameter.
    try
    {
      // Appended in order: the task flow id, the outcome as "_task-flow-outcome", then one
      // parameter per return value. The return values are appended in HashMap iteration order,
      // which is unspecified.
      result = UrlParams.encodeAndAppendTaskFlowId(result, taskFlowId);
      result = UrlParams.addUrlParam(result, "_task-flow-outcome", outcome);
      for (Map.Entry<String, Object> param : taskFlowReturnValues.entrySet())
      {
        String key = param.getKey();
        Object value = param.getValue();
        result = UrlParams.addUrlParam(result, key, value);
        }
    } 
    catch (UnsupportedEncodingException e)
    {
      // The exception carries the URL as built up to the point of failure.
      throw Utils.createAndLogActivityLogicException(
        ExceptionKey.URL_REMOTE_RETURN_ENCODE_FAILED, e, result);
    }
    return result;
  }

  private TaskFlowCall getTaskFlowCall(
    ActivityId id)
  {
    TaskFlowCall taskflowCall = null;
    // A null id, an unknown activity or an activity of any type other than "task-flow-call" all
    // yield null. Callers such as execute treat null as having no caller activity.
    if (id != null)
    {
      Activity taskflowCallActivity =
        MetadataService.getInstance().getActivity(id);
      if (taskflowCallActivity != null &&
          taskflowCallActivity.getType().equals("task-flow-call"))
      {
        taskflowCall = (TaskFlowCall)taskflowCallActivity.getMetadataObject();
      }
    }

    return taskflowCall;
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(TaskFlowReturnActivityLogic.class);

}
