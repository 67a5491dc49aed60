package oracle.adfinternal.controller.activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.AdfcIllegalArgumentException;
import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.internal.util.TaskFlowUtils;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.DataControlScopeType;
import oracle.adf.controller.metadata.model.DialogDisplayType;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowInputParameter;
import oracle.adf.controller.metadata.model.TransactionType;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.security.ControllerSecurityManager;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.StateTracker;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.metrics.ControllerMetricDef;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.DialogRequest;
import oracle.adfinternal.controller.state.PageFlowScope;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.StateManager;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.train.TrainUtils;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 *  Executes the task flow call activity
 */
public class TaskFlowCallActivityLogic extends ActivityLogicImpl
{
    private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowCallActivityLogic.class);

    /**
     * Loaded once from a system property at class initialization and never changed afterwards.
     */
    @CodeSharingSafe("MutableStaticField")
    private static final boolean FORCE_MODELESS_TF_DIALOGS = InternalConstants.getBoolean(ControllerSystemProperty.FORCE_MODELESS_TF_DIALOGS_PROP);

    private static final String DEFINED_IN = " defined in ";

    public TaskFlowCallActivityLogic()
    {
        super();
    }

    /**
     * Execute an activity by either queue a dialog request or by
     * running the task flow into the current context
     * @param adfcContext - current ADF Controller context
     * @param metadata - A TaskFlowCall Object
     */
    public
    void execute(AdfcContext adfcContext, RoutingState routingState,
                       Object metadata)
    {
        Timer timer = LogUtils.getTimer(ControllerTimerDef.ACTIVITY_TASKFLOW_CALL_EXECUTE);
        try
        {
            timer.start();
            TaskFlowCall taskFlowCall = (TaskFlowCall)metadata;
            // Resolving the id first means a dynamic id that evaluates to nothing usable throws
            // before any listener runs.
            TaskFlowId taskFlowId = getTaskFlowDefinitionId(taskFlowCall);
            if (LOG.isFine())
            {
                String msg = String.format( "ADFc: executing task flow call to %s.",
                                        taskFlowId.toString());
                LOG.fine(msg);
            }

            // The before listener runs before input values are evaluated, so it can set values the
            // input expressions read.
            invokeBeforeListener(taskFlowCall);

            Map<String, Object> inputValues = getInputValues(taskFlowCall);

            // if the taskflow call should be run as a dialog and the feature
            //   is enabled then we add it as a dialog request which will
            //   be processed on the response back to the client.
            boolean isNewDialogWindow = taskFlowCall.runAsDialog() &&
                AdfvInterface.getInstance().isDialogInNewWindow();

            // A new dialog window is used only when the call asks for a dialog and dialogs in new
            // windows are enabled. Otherwise even a dialog call runs inline in this view port.
            if (isNewDialogWindow)
            {
                requestDialogTaskFlow(adfcContext, routingState, taskFlowCall, inputValues);
            }
            else
            {
                // Check for remote task flow call
                String remoteUrl = taskFlowCall.getRemoteAppUrl();
                if (remoteUrl == null)
                {
                    TaskFlowDefinition taskFlowDefinition = findTaskFlowDefinition(adfcContext, taskFlowId);
                    invokeLocalTaskFlow(adfcContext, routingState, null, taskFlowCall,
                                        taskFlowDefinition, inputValues,
                                        getCurrentTaskFlowFrame(adfcContext), false);
                    // The launching view port is recorded only after the flow is entered inline.
                    if (taskFlowCall.runAsDialog())
                    {
                        RequestState reqState = adfcContext.getRequestState();
                        String launchingViewPortId = adfcContext.getCurrentViewPort().getViewPortId();
                        reqState.setSameWindowDialogLaunchingViewPortId(launchingViewPortId);
                    }
                }
                else
                {
                    String msg = null;
                    if (LOG.isFinest())
                    {
                        StringBuilder sb = new StringBuilder("remote url");
                        sb.append(" in task flow call activity with ID = ");
                        sb.append(taskFlowCall.getIdAttribute());
                        sb.append(DEFINED_IN);
                        sb.append(taskFlowCall.getParsingContext().toString());
                        msg = sb.toString();
                    }
                    // The remote URL may be an expression; it is evaluated to a String before use.
                    remoteUrl = (String)Utils.getEvaluatedOrConvertedValue(remoteUrl,
                                  String.class, msg);
                    invokeRemoteTaskFlow(adfcContext, routingState, remoteUrl, taskFlowCall,
                                         taskFlowId, inputValues);
                }
            }
            timer.stop();
        }
        finally
        {
            timer.cleanup();
        }
    }

    /**
     * Invoke a task flow by running the task flow into the current context
     * @param adfcContext - current ADF Controller context
     * @param routingState   - the current routing state
     * @param returnUrl  the returnUrl string to use for the task flow
     * @param taskFlowId  - the id of the task flow to execute
     * @param inParams - A map containing the task flow's type-safe and converted
     *                   input parameter values.
     * @param parentDcFrame - the current DC frame
     * @param doUrlParamConversion - true if inParams contains unconverted String
     *                               values that need to be converted before being
     *                               passed to the task flow.  Type validation also
     *                               will be done.
     */
    public void invokeTaskFlow(AdfcContext adfcContext, RoutingState routingState,
                               String returnUrl, TaskFlowId taskFlowId,
                               Map<String, Object> inParams,
                               DCFrame parentDcFrame,
                               boolean doUrlParamConversion)
    {
        Timer timer = LogUtils.getTimer(ControllerTimerDef.TASKFLOW_INVOKE,taskFlowId.toString());
        TimedEvent event =
          LogUtils.createTimedEvent(TimedEventKey.INVOKE_TASKFLOW, LOG, timer);
        try
        {
            // Context is added only when the event is enabled, so the lookups cost nothing
            // otherwise.
            if (event.isEnabled())
            {
                event.addContext(taskFlowId);
            }
            event.start();
            TaskFlowDefinition taskFlowDefinition = findTaskFlowDefinition(adfcContext, taskFlowId);

            // --- log call chain in debug mode ---
            if (event.isEnabled())
            {
                event.addContext(taskFlowDefinition.getParsingContext());
            }
            invokeLocalTaskFlow(adfcContext, routingState, returnUrl, null, taskFlowDefinition,
                                inParams, parentDcFrame, doUrlParamConversion);
            event.stop();
        }
        finally
        {
            event.cleanup();
        }
    }

    private 
    void beforeEntry(TaskFlowDefinition taskFlowDefinition, RoutingState routingState)
    {
        ControllerSecurityManager security =
                ControllerContext.getInstance().getSecurity();
        // Transport is enforced before read authorization, and both happen before the template
        // check. A caller lacking access is refused before learning the target is a template.
        security.enforceTransport(taskFlowDefinition.getTaskFlowId());
        AuthorizationEnforcer.checkRead(taskFlowDefinition.getTaskFlowId());

        checkForTemplate(taskFlowDefinition);
        
        // The calling activity is marked visited in its train before the called flow is entered.
        TrainUtils.markVisited(routingState.getCurrentActivity(), true);
   }

    /**
     * Invoke task flow by running the task flow into the current context
     * @param adfcContext - current ADF Controller context
     * @param returnUrl  the returnUrl string to use for the task flow
     * @param taskFlowCall The task flow call metadata
     * @param taskFlowDefinition The task flow metadata
     * @param inParams - A map containing the task flow's type-safe and converted
     *                   input parameter values.
     * @param parentDcFrame - the current DC frame
     * @param doUrlParamConversion - true if inParams contains unconverted String
     *                               values that need to be converted before being
     *                               passed to the task flow.  Type validation also
     *                               will be done.
     */
    private void invokeLocalTaskFlow(AdfcContext adfcContext,
                                     RoutingState routingState,
                                     String returnUrl,
                                     TaskFlowCall taskFlowCall,
                                     TaskFlowDefinition taskFlowDefinition,
                                     Map<String, Object> inParams,
                                     DCFrame parentDcFrame,
                                     boolean doUrlParamConversion)
    {
        // Security, the template check and marking the train stop as visited all happen before the
        // input parameters are validated.
        beforeEntry(taskFlowDefinition, routingState);

        // validate type safe input parameters
        if (!validateInputParams(inParams, taskFlowDefinition))
        {
            // On failed validation, routing ends here without pushing a stack entry or moving to
            // another activity.
            routingState.setRoutingComplete(true);
            return;
        }
        // Must validate the model before we do anything for fail fast reasons.
        validateModel(parentDcFrame, taskFlowDefinition);

        // Push a tf activity onto the stack
        ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
        // Everything after this push assumes the new entry is on top of the page flow stack. An
        // exception thrown before this point leaves the stack unchanged.
        viewPort.pushTaskFlow(adfcContext,
                              taskFlowDefinition.getTaskFlowId(),
                              taskFlowDefinition,
                              routingState.getCurrentActivity(),
                              taskFlowCall,
                              returnUrl);

        // Validation above saw the raw map. Converted values replace it only when conversion was
        // asked for.
        Map<String, Object> convertedParams = inParams;
        if ( doUrlParamConversion )
            convertedParams = convertUrlParams(taskFlowDefinition, inParams);

        // The tfStackEntry is how we must DI everything so we get the stack
        // entry to pass into enter
        PageFlowStackEntry stackEntry = viewPort.getPageFlowStack().peek();
        enterTaskFlow(adfcContext, convertedParams, parentDcFrame, stackEntry, taskFlowDefinition);

        // Routing continues at the called flow's default activity, with no outcome carried over
        // from the caller.
        routingState.setCurrentFromAction(null);
        routingState.setCurrentOutcome(null);
        routingState.setNextActivity(taskFlowDefinition.getDefaultActivityId());
    }

    /**
     * Invokes remote task flow by redirecting to remote URL
     * @param adfcContext - current ADF Controller context
     * @param remoteUrl the the remote application url
     * @param taskFlowCall The task flow call activity metadata
     * @param taskFlowId the id of the task flow to call
     * @param inParams  A Map<String,Object> containing the converted input parameters
     */
    private 
    void invokeRemoteTaskFlow(AdfcContext adfcContext, RoutingState routingState,
                              String remoteUrl, TaskFlowCall taskFlowCall, TaskFlowId taskFlowId, 
                              Map<String,Object> inParams)
    {
        // This id cannot be resolved to a local definition, so the pushed entry below gets a null
        // definition.
        if (taskFlowId == null)
            throw new AdfcIllegalArgumentException(ExceptionKey.REMOTE_TASKFLOW_ID_NULL);

        ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
        // Remote calls are refused inside a region; they are allowed only from the root view port.
        if (!viewPort.isRootViewPort())
        {
            throw Utils.createAndLogActivityLogicException(ExceptionKey.REMOTE_TASKFLOW_NOT_ALLOWED,
                                                                           null);
        }

        // The parent frame is captured before the push, for the same reason as in re-entry.
        DCFrame parentFrame = null;
        if (viewPort.getPageFlowStack().size() > 0)
            parentFrame = viewPort.getPageFlowStack().peek().getDCFrame();
        
        viewPort.pushTaskFlow(adfcContext, taskFlowId, null, routingState.getCurrentActivity(), taskFlowCall, null);
        PageFlowStackEntry entry = viewPort.getPageFlowStack().peek();
        entry.setRemoteTaskFlowCall(true);
        AdfmInterface modelInterface = AdfmInterface.getInstance();
        // A remote entry always owns a fresh frame, whatever the caller's scope.
        DCFrame frame = modelInterface.createDCFrame(adfcContext, entry.getInstanceToken(), 
                                                     parentFrame, taskFlowId);
        entry.setDCFrame(frame);
        entry.setDCFrameCreated(true);

        String invokeUrl = remoteUrl;
        // Generate the base URL for return from the remote application
        String returnUrl = JsfInterface.getInstance().getAbsoluteActionURL("/adf.task-flow-return");
        try
        {
            // The return URL carries the current controller state, so the remote application's
            // return lands back in this state.
            returnUrl = StateManager.getInstance().encodeCurrentStateURL(returnUrl);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_REMOTE_ENCODE_FAILED,
                                                                           ex,
                                                                           returnUrl);
        }


        // Generate the outgoing URL for the remote application
        try
        {
          // The task flow id and return URL come first; then each input parameter is appended
          // under its own name.
          invokeUrl = UrlParams.encodeAndAppendTaskFlowId(invokeUrl, taskFlowId);
          invokeUrl = UrlParams.addUrlParam(invokeUrl, "_task-flow-return", returnUrl);

          for ( Map.Entry<String, Object> param : inParams.entrySet() )
          {
            invokeUrl = UrlParams.addUrlParam(invokeUrl, param.getKey(), param.getValue());
          }

          // The whole outgoing URL is encoded with the current state once all parameters are on
          // it.
          invokeUrl = StateManager.getInstance().encodeCurrentStateURL(invokeUrl, true);
        }
        catch (UnsupportedEncodingException ex)
        {
          throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_REMOTE_ENCODE_FAILED,
                                                                         ex,
                                                                         invokeUrl);
        }

        // Clearing the view activity leaves no local view to render, since the response is a
        // redirect.
        viewPort.setViewActivityId(adfcContext, null);
        viewPort.setViewReachedInPageFlow(true);

        if (LOG.isFine())
        {
          String msg = String.format(
                                                  "ADFc: making remote task flow call, taskFlowId=%s, URL=%s.",
                                                  taskFlowId.toString(), invokeUrl);
          LOG.fine(msg);
          msg = String.format("ADFc: Controller's session token value = %s.",
                                                adfcContext.getControllerState().getTokenGenerator().getSessionIdentifier());
          LOG.fine(msg);
        }

        // After the redirect, routing stops with no next activity and no outcome.
        JsfInterface.getInstance().redirectToUrl(invokeUrl);
        routingState.setCurrentFromAction(null);
        routingState.setCurrentOutcome(null);
        routingState.setNextActivity(null);
        routingState.setRoutingComplete(true);
    }

    /**
     * Queue a dialog request to run a taskflow in a separate window
     * @param adfcContext - current ADF Controller context
     * @param routingState the current routing state for the controller
     * @param taskFlowCall The task flow call activity metadata
     * @param inParams  A Map<String,Object> containing the converted input parameters
     */
    private 
    void requestDialogTaskFlow(AdfcContext adfcContext, RoutingState routingState, 
                                TaskFlowCall taskFlowCall, Map<String,Object> inParams)
    {
        // The request keeps the caller's frame as it is now, and the flow is entered later when
        // the dialog request is processed.
        DialogRequest dialogRequest = new DialogRequest(routingState.getCurrentActivity(), 
                                                        getTaskFlowDefinitionId(taskFlowCall), 
                                                        inParams, 
                                                        getCurrentTaskFlowFrame(adfcContext));

        // Queue pending dialog request
        ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
        // Only one dialog request is held per view port, and setting it replaces any earlier one.
        viewPort.setDialogRequest(dialogRequest);

        // Queue a custom javascript event for the task flow dialog
        Map<String, String> windowParams = getDialogTaskFlowWindowParams(taskFlowCall);
        AdfvInterface.getInstance()
                    .queueDialogTaskFlowLaunchEvent("/adf.dialog-request", 
                                                    windowParams);
           
        // Routing stops here; this request moves to no next activity.
        routingState.setCurrentFromAction(null);
        routingState.setCurrentOutcome(null);
        routingState.setNextActivity(null);
        routingState.setRoutingComplete(true);
    }

    /**
     * Returns a Map<String,String> that contains window specific parameter information
     * that is used to boot strap the task flow dialog window.
     * @param taskFlowCall The task flow call activity definition object 
     */
    private Map<String,String> getDialogTaskFlowWindowParams(TaskFlowCall taskFlowCall)
    {
        Map<String,String> params = new HashMap<String,String>();

        // Dialogs are application-modal unless the system property forces modeless. The property
        // is read once when the class loads, so a change needs a restart.
        String modeType = "applicationModal"; // modal override 
        if (FORCE_MODELESS_TF_DIALOGS) {
          modeType = "modeless"; 
        } 
        params.put("windowModalityType", modeType);

        String displayType = "window"; // override for popup refinement
        // An inline popup embeds the dialog in the document; every other display type opens a
        // window.
        if (taskFlowCall.getDialogDisplayType().equals(DialogDisplayType.INLINE_POPUP))
          displayType = "inlineDocument";
        params.put("windowEmbedStyle", displayType);
        return params;
    }

    /**
     * Re-enter a task flow
     * @param stackEntry the PageFlowStackEntry data for the task flow
     * @param adfcContext - current ADF Controller context
     */
    public void reenterTaskFlow(AdfcContext adfcContext, PageFlowStackEntry stackEntry)
    {
        Timer timer = LogUtils.getTimer(ControllerTimerDef.TASKFLOW_REENTER,
                             stackEntry.getTaskFlowDefinitionId().toString());

        // Re-entry skips the transport, template and train checks of a first entry. It only
        // re-checks read permission.
        try
        {
            timer.start();
            MetadataService metadataService = MetadataService.getInstance();
            TaskFlowDefinition taskFlowDefinition =
                findTaskFlowDefinition(adfcContext, stackEntry.getTaskFlowDefinitionId());
            AuthorizationEnforcer.checkRead(taskFlowDefinition.getTaskFlowId());

            // when we re-enter a taskflow we must resolve any input params from EL.
            Map<String, Object> inputValues = null;
            // With no calling activity recorded, an empty map is used. setInputValues then clears
            // the scope and writes null for each declared parameter.
            ActivityId taskFlowCallActivityId = stackEntry.getTaskFlowCallActivityId();
            if (taskFlowCallActivityId != null)
            {
                // The before listener runs again and the inputs are re-evaluated, so a re-entered
                // flow gets current values rather than the ones from its first entry.
                Activity taskFlowCallActivity =
                    metadataService.getActivity(stackEntry.getTaskFlowCallActivityId());
                TaskFlowCall taskFlowCall = (TaskFlowCall)taskFlowCallActivity.getMetadataObject();
                // call the before listener again to re-set its input params
                invokeBeforeListener(taskFlowCall);
                inputValues = getInputValues(taskFlowCall);
            }
            else
                inputValues = new HashMap<String, Object>();
            
            // The parent frame must be read before the entry is pushed. Afterwards the top of the
            // stack is the re-entered entry itself, not its parent.
            DCFrame parentDcFrame = getCurrentTaskFlowFrame(adfcContext);
            // The saved entry is pushed back as is; no new entry is created.
            adfcContext.getCurrentViewPort().getPageFlowStack().push(adfcContext, stackEntry);
            enterTaskFlow(adfcContext, inputValues, parentDcFrame, stackEntry, 
                          taskFlowDefinition);
            timer.stop();
        }
        finally
        {
            timer.cleanup();
        }
    }

    /**
     * Enter a task flow
     * @param inputValues - A map containing the Task Flow's input parameter values
     * @param taskFlowDefinition The TaskFlowDefinition metadata
     * @param adfcContext - current ADF Controller context
     * @param parentDcFrame - the current DC frame
     * @param stackEntry - the PageFlowStackEntry data for the task flow
     */
    private
    void enterTaskFlow(AdfcContext adfcContext, Map<String, Object> inputValues,
                              DCFrame parentDcFrame,
                              PageFlowStackEntry stackEntry,
                              TaskFlowDefinition taskFlowDefinition)
    {
        StateTracker entered = LogUtils.getStateTracker(ControllerMetricDef.TASKFLOW_ENTERED, 
                                                           taskFlowDefinition.getTaskFlowId().toString());
        StateTracker active = LogUtils.getStateTracker(ControllerMetricDef.TASKFLOW_ACTIVE, 
                                                          taskFlowDefinition.getTaskFlowId().toString());
        // The entered and active counters go up before model setup, so they are raised even when
        // setup then throws.
        entered.increment(1);
        active.increment(1);
        
        if (LOG.isFine())
        {
            TaskFlowId taskFlowId = taskFlowDefinition.getTaskFlowId();
            LOG.fine("ADFc: Entering task flow " + taskFlowId.toString());
        }

        // The model is set up before input values are written, and input values before the
        // initializer runs. This way the initializer sees its parameters, and the train is
        // initialized last.
        initializeModel(adfcContext, parentDcFrame, stackEntry, taskFlowDefinition);
        setInputValues(adfcContext, taskFlowDefinition, inputValues);
        invokeInitializer(taskFlowDefinition);

        // invoke train model if there is any train that is defined
        TrainModel trainModel = stackEntry.getTrainModel();
        if (trainModel != null)
            trainModel.initialize();
    }

    /**
     * Invoke the before listener specified in the task flow call
     * @param taskFlowCall the task flow call information
     */
    private void invokeBeforeListener(TaskFlowCall taskFlowCall)
    {
        if (taskFlowCall != null)
        {
            // Call the optional before processing listener before we change any state
            String listener = taskFlowCall.getBeforeListener();
            if (listener != null)
            {
                // The description is always built, because the error below needs it even when
                // finest logging is off.
                StringBuilder sb = new StringBuilder("before listener");
                sb.append(" in task flow call activity with ID = ");
                sb.append(taskFlowCall.getIdAttribute());
                String resourceName = taskFlowCall.getParsingContext().toString();
                
                try
                {
                    Timer timer = LogUtils.getTimer(ControllerTimerDef.TASKFLOW_BEFORE_LISTENER, 
                                      getTaskFlowDefinitionId(taskFlowCall).toString());

                    String msg = null;
                    if (LOG.isFinest())
                    {
                        StringBuilder sb1 = new StringBuilder(sb.toString());
                        sb1.append(DEFINED_IN);
                        sb1.append(resourceName);
                        msg = sb1.toString();
                    }

                    ELInterface.getInstance().invokeMethod(listener,
                                                           null, null,
                                                           msg,
                                                           timer);
                }
                catch (Exception e)
                {
                    // Any failure from the listener is logged and rethrown with the listener
                    // expression, the description and the resource name.
                    LOG.warning("INVOKE_METHOD_FAILED", e);
                    throw new ActivityLogicException(ExceptionKey.INVOKE_METHOD_FAILED,
                                                                     e,
                                                                     new Object[]{listener, sb.toString(), resourceName});
                }
            }
        }
    }

    /**
     * Invokes the Task Flow initializer specified in the TaskFlowDefinition
     * object
     * @param taskFlowDefinition
     */
    private void invokeInitializer(TaskFlowDefinition taskFlowDefinition)
    {
        // Start the initializer timer at this time
        Timer timer = LogUtils.getTimer(ControllerTimerDef.TASKFLOW_INITIALIZER, 
                            taskFlowDefinition.getTaskFlowId().toString());

        timer.start();
        // A definition with no initializer skips the call entirely.
        String binding = taskFlowDefinition.getInitializer();
        if (binding != null)
        {
            try
            {
                // Without finest logging, a short fixed description is passed instead of one
                // naming the definition.
                String msg = "task flow initializer";
                if (LOG.isFinest())
                {
                    StringBuilder sb = new StringBuilder("initializer");
                    sb.append(" in task flow call with ID = ");
                    sb.append(taskFlowDefinition.getIdAttribute());
                    sb.append(DEFINED_IN);
                    sb.append(taskFlowDefinition.getParsingContext().toString());
                    msg = sb.toString();
                }
                ELInterface.getInstance().invokeMethod(binding, 
                                                       null, 
                                                       null, 
                                                       msg, 
                                                       timer);
            }
            catch (Exception ex)
            {
                throw Utils.createAndLogActivityLogicException(ExceptionKey.INITIALIZER_EXCEPTION,
                                                                               ex);
            }
        }
    }

    private boolean validateInputParams(Map inParams, TaskFlowDefinition taskFlowDefinition)
    {
      return TaskFlowUtils.validateInputParams(inParams, taskFlowDefinition);
    }

    private Map<String, Object> getInputValues(TaskFlowCall taskFlowCall)
    {
        Map<String, Object> passByRef = new HashMap<String, Object>();
        Map<String, Object> passByValue = new HashMap<String, Object>();

        // get the input parameter values
        Map<String, ValueMapping> inMappings = taskFlowCall.getInputParameters();
        if (!inMappings.isEmpty())
        {
            String msg = null;
            if (LOG.isFinest())
            {
                StringBuilder sb = new StringBuilder("task flow parameter");
                sb.append(" in task flow call activity with ID = ");
                sb.append(taskFlowCall.getIdAttribute());
                sb.append(DEFINED_IN);
                sb.append(taskFlowCall.getParsingContext().toString());
                msg = sb.toString();
            }

            for (ValueMapping mapping : inMappings.values())
            {
                Object value = Utils.getEvaluatedOrConvertedValue(mapping.getValueExpression(),
                                                                  String.class, msg);
                // A mapping whose expression evaluates to null is not put in either map. The key
                // is absent, not present with a null value.
                if (value != null)
                {
                    String name = mapping.getValueName();
                    // if the parameter is passed by value we put it in a map
                    // to be copied
                    if (mapping.passByValue())
                    {
                        passByValue.put(name, value);
                        continue;
                    }

                    passByRef.put(name, value);
                }
            }
        }

        // Only pass-by-value entries are copied. Pass-by-reference entries are merged into the
        // copied map afterwards, so they keep the caller's own objects.
        if (passByValue.size() > 0)
            passByValue = copyInputParams(passByValue);

        // add the pass by value and pass by ref after the copy to the inValues
        passByValue.putAll(passByRef);

        // The optional input-parameter-map expression is applied last. Its entries overwrite
        // mapped parameters with the same name. For example, a mapping "a"=1 and a map {a=2} give
        // a=2.
        String inputParamMapEL = taskFlowCall.getInputParameterMapExpression();
        if (inputParamMapEL != null)
        {
            ELInterface el = ELInterface.getInstance();
            String msg = null;
            if (LOG.isFinest())
            {
                StringBuilder sb = new StringBuilder("input parameter map");
                sb.append(" in task flow activity with ID = ");
                sb.append(taskFlowCall.getIdAttribute());
                sb.append(DEFINED_IN);
                sb.append(taskFlowCall.getParsingContext().toString());
                msg = sb.toString();
            }
            Map<String, Object> inputParams = (Map<String, Object>)el.getExpression(inputParamMapEL, msg, null);

            if (inputParams != null)
                passByValue.putAll(inputParams);
        }

        return passByValue;
    }

    /**
     * Set the task flow's input parameter values
     * @param adfcContext - current ADF Controller context
     * @param taskFlowDefinition -
     * @param inValues - A map containing the Task Flow's input parameter values
     */
    private
    void setInputValues(AdfcContext adfcContext, TaskFlowDefinition taskFlowDefinition,
                        Map<String, Object> inValues)
    {
        if (inValues == null)
            return;

        // The page flow scope of the current view port is cleared before any parameter is written.
        // A null inValues returns first and leaves the scope untouched.
        Collection<TaskFlowInputParameter> inParams = taskFlowDefinition.getInputParameters().values();

         // Setup pageflow scoped variables
        PageFlowScope pageFlowScope =
            adfcContext.getCurrentViewPort().getPageFlowScopeMap(adfcContext);
        // clear any old/dead entries
        pageFlowScope.clear();

        ELInterface el = ELInterface.getInstance();

        if ( LOG.isFine() && !inParams.isEmpty() )
        {
            LOG.fine( String.format( "Processing %s input parameters for taskflow %s",
                        inParams.size(), taskFlowDefinition.getTaskFlowId() ) );
        }

        // type safe validation happens prior to action binding validation.

        for (TaskFlowInputParameter param: inParams)
        {
            String name = param.getName();
            // Every declared parameter is written, even one absent from inValues, which writes
            // null. Entries not declared by the definition are ignored.
            Object value = inValues.get(name);

            String elValueBinding = param.getValueExpression();

            if ( LOG.isFine() )
              LOG.fine( String.format( "param name=%s; type=%s; value=%s",
                                        name, param.getType(), value));

            // A parameter with a value expression is written through EL instead of into the page
            // flow scope.
            if (elValueBinding == null)
                pageFlowScope.put(name, value);
            else
                el.setExpression(elValueBinding, value);
        }
    }

    private 
    void validateModel(DCFrame parentDcFrame, TaskFlowDefinition taskFlowDefinition)
    {
        DataControlScopeType dcScope = taskFlowDefinition.getDataControlScopeType();
        TransactionType transactionType = taskFlowDefinition.getTransactionType();
        // These checks run before anything is pushed. An existing transaction requires a parent
        // frame with an open transaction and shared scope, because an isolated frame is always
        // new. A new transaction is refused only when the parent's open transaction would be
        // shared.
        if (transactionType == TransactionType.REQUIRES_EXISTING_TRANSACTION)
        {
            if ((parentDcFrame == null) || !parentDcFrame.isTransactionOpen() ||
                (dcScope == DataControlScopeType.ISOLATED))
            {
                throw new ActivityLogicException(ExceptionKey.TRANSACTION_REQUIRED,
                                                                 null,
                                                                 new Object[]{taskFlowDefinition.getTaskFlowId()});
            }
        }
        else if (transactionType == TransactionType.NEW_TRANSACTION)
        {
            if (parentDcFrame != null && parentDcFrame.isTransactionOpen() &&
                (dcScope == DataControlScopeType.SHARED))
            {
                throw new ActivityLogicException(ExceptionKey.TRANSACTION_ALREADY_OPEN,
                                                                 null,
                                                                 new Object[]{taskFlowDefinition.getTaskFlowId()});
            }
        }
    }

    private
    void initializeModel(AdfcContext adfcContext,
                         DCFrame parentDcFrame,
                         PageFlowStackEntry stackEntry,
                         TaskFlowDefinition taskFlowDefinition)
    {
        // This repeats the check made in invokeLocalTaskFlow because re-entry reaches here without
        // that earlier check.
        validateModel(parentDcFrame, taskFlowDefinition);

        AdfmInterface modelInterface = AdfmInterface.getInstance();

        // create a new DC frame for the isolated scope or when there is no
        // parent frame, otherwise share the parent DC frame
        DCFrame dcFrame = null;
        DataControlScopeType dcScope = taskFlowDefinition.getDataControlScopeType();

        // A new frame is owned by this entry, which the created flag records. With shared scope
        // and a parent, the parent's frame is reused and the flag stays unset.
        if ((dcScope == DataControlScopeType.ISOLATED) ||
            (parentDcFrame == null))
        {
            dcFrame = modelInterface.createDCFrame(adfcContext,
                                                   stackEntry.getInstanceToken(),
                                                   parentDcFrame,
                                                   taskFlowDefinition.getTaskFlowId());
            stackEntry.setDCFrameCreated(true);
        }
        else
        {
            dcFrame = parentDcFrame;
        }

        // set the selected DC frame on the stack entry
        stackEntry.setDCFrame(dcFrame);

        boolean createSavepoint = taskFlowDefinition.shouldPerformSavePoint();
        TransactionType transactionType = taskFlowDefinition.getTransactionType();

        // With no transaction type, the frame is still made current, but no transaction is begun
        // or checked.
        if (transactionType != null)
        {
            // A new transaction never creates a savepoint. It fails if the selected frame already
            // has an open transaction, which can only happen when the parent's frame is shared.
            if (transactionType == TransactionType.NEW_TRANSACTION)
            {
                if (dcFrame.isTransactionOpen())
                {
                    throw new ActivityLogicException(ExceptionKey.TRANSACTION_ALREADY_OPEN,
                                                                     null,
                                                                     new Object[]{taskFlowDefinition.getTaskFlowId()});
                }

                dcFrame.beginTransaction();
                stackEntry.setTransactionStarted(true);
            }
            else if (transactionType == TransactionType.REQUIRES_EXISTING_TRANSACTION)
            {
                if (!dcFrame.isTransactionOpen())
                {
                    throw new ActivityLogicException(ExceptionKey.TRANSACTION_REQUIRED,
                                                                     null,
                                                                     new Object[]{taskFlowDefinition.getTaskFlowId()});
                }

                if (createSavepoint)
                {
                    stackEntry.setSavepoint(dcFrame.createSavepoint());
                }
            }
            else if (transactionType == TransactionType.REQUIRES_TRANSACTION)
            {
                // This type either starts a transaction, marking the entry as its starter, or
                // joins an open one. When it joins, it takes a savepoint only if the definition
                // requests one.
                if (!dcFrame.isTransactionOpen())
                {
                    dcFrame.beginTransaction();
                    stackEntry.setTransactionStarted(true);
                }
                // a transaction is already open: create a savepoint if requested
                else if (createSavepoint)
                {
                  stackEntry.setSavepoint(dcFrame.createSavepoint());
                }
            }
            else
            {
                // If we encountered an unknown transaction type throw an exception
                throw new ActivityLogicException(ExceptionKey.UNKNOWN_TRANSACTION_TYPE);
            }
        }
        // At this point we are ready to make the DC Frame that we selected
        // the current DC Frame.
        dcFrame.makeCurrent(adfcContext);
    }

    /**
     * Deep-copies the map by writing it through Java serialization and reading it back, so the
     * task flow gets values that share no references with the caller's objects. Every value must
     * be serializable; if any step fails, PARAMETER_COPY_FAILED is logged as severe and thrown.
     * Because the whole map goes through one stream, two keys that pointed to the same object
     * still share one object in the copy.
     */
    private Map<String, Object> copyInputParams(Map<String, Object> inParams)
    {
        Map<String, Object> result = null;
        try
        {
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            ObjectOutputStream outStream = new ObjectOutputStream(outBytes);
            outStream.writeObject(inParams);
            ByteArrayInputStream inBytes =
                new ByteArrayInputStream(outBytes.toByteArray());
            ObjectInputStream inStream = new ObjectInputStream(inBytes);
            result = (Map<String, Object>)inStream.readObject();
        }
        catch (Exception e)
        {
            ActivityLogicException ale = new ActivityLogicException(ExceptionKey.PARAMETER_COPY_FAILED, e);
            LOG.severe(ale);
            throw ale;
        }

        return result;
    }

    private
    void checkForTemplate(TaskFlowDefinition taskFlowDefinition)
    {
        if (taskFlowDefinition.isTemplate())
            throw Utils.createAndLogActivityLogicException(ExceptionKey.CANNOT_RUN_TEMPLATE,
                                                                           null, taskFlowDefinition.getTaskFlowId());
    }

    private
    TaskFlowDefinition findTaskFlowDefinition(AdfcContext adfcContext,
                                              TaskFlowId taskFlowId)
    {
        TaskFlowDefinition taskFlowDefinition =
            MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);

        // When the definition is missing, the current and root view ports both get diagnostic
        // values naming the requested document before the exception is thrown.
        if (taskFlowDefinition == null)
        {
            ActivityLogicException alex = 
                Utils.createAndLogActivityLogicException(ExceptionKey.TASKFLOW_NOT_FOUND, 
                                                        null, taskFlowId);
            
            // add diagnostic info about the missing task flow definition
            // to the current and the root view port
            Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.EXCEPTION_MESSAGE, 
                                               "TASKFLOW_NOT_FOUND");
            Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.REQUESTED_RESOURCE_NAME,
                                               taskFlowId.getDocumentName());
            Utils.addDiagInfoToCurrentRootViewPort(adfcContext, 
                                               DiagnosticValue.REQUESTED_RESOURCE_NAME,
                                               taskFlowId.getDocumentName());
            // An incident is reported for every lookup failure, not only logged.
            LogUtils.reportIncident(null, alex);
            throw alex;
        }

        return taskFlowDefinition;
    }

    /**
     * Gets the data control frame of the current task flow.
     * This method will return null if we cannot find a task flow frame on the
     * stack. That can happen on the top level task flow
     */
    private
    DCFrame getCurrentTaskFlowFrame(AdfcContext adfcContext)
    {
        DCFrame frame = null;
        PageFlowStack stack = adfcContext.getCurrentViewPort().getPageFlowStack();
        // An empty stack, as for a top-level flow, yields null, which tells initializeModel to
        // create a new frame.
        if (stack.size() > 0)
        {
            frame = stack.peek().getDCFrame();
        }
        return frame;
    }

    /**
     * Converts input parameters passed by a URL (e.g. deep linking)
     * to support launching task flow with arguments on the initial startup URL.
     * Returns a Map keyed by the input parameter definitions of the task flow
     * where a value is null if no corresponding request parameter was found,
     * otherwise the request parameter converted according to its definition.
     *
     * @param taskFlow the newly launched task flow definition to convert values for
     * @param submittedParams an unsorted map of request parameters with raw string
     *                        values to be converted
     */
    private 
    Map<String,Object> convertUrlParams(TaskFlowDefinition taskFlow, Map<String, Object> submittedParams)
    {
        // The result is keyed by the definition's parameters. Submitted parameters the flow does
        // not declare are dropped, and a declared one not submitted maps to null. With no
        // definitions, an immutable empty map is returned.
        Map<String,TaskFlowInputParameter> paramDefs = taskFlow.getInputParameters();

        // return an empty map if no parameters appear to be requested
        if ( paramDefs.isEmpty())
          return Collections.emptyMap();

        // Values are converted into a new map, so the submitted map is never modified.
        Map<String,Object> convertedValues = new HashMap<String,Object>();

        for ( Map.Entry<String, TaskFlowInputParameter> entry : paramDefs.entrySet() )
        {
          String name = entry.getKey();
          TaskFlowInputParameter paramDef = entry.getValue();

          // if the param def is null we skip this check
          if (paramDef == null)
              continue;

          Object value = submittedParams.get(name);

          // The raw value is converted through its string form. For example, a submitted "42" for
          // a parameter typed int is first offered to the parameter's converter.
          if (value != null)
              value = UrlParams.convertParameterToObject(value.toString(), paramDef);

          // a value that no converter turned into an object goes to its declared class
          if (value instanceof String && paramDef.getType() != null)
          {
              try
              {
                  // Runs only when no converter produced a non-string object. If the declared
                  // class cannot be loaded, the string is kept.
                  value = Utils.getConvertedValueConsideringPrimitives(value,
                      Utils.getClassConsideringPrimitives(paramDef.getType(), this));
              }
              catch (ClassNotFoundException e)
              {
                  // keep the string, as return values do
              }
          }

          convertedValues.put(name, value);
        }
        
        return convertedValues;
    }

    /**
     * Gets the proper TaskFlowId to use for starting this taskflow call activity.
     * @param taskFlowCall the task flow call activity
     * @return the TaskFlowId of the task flow definition to run for taskFlowCall
     */
    public
    static TaskFlowId getTaskFlowDefinitionId(TaskFlowCall taskFlowCall)
    {
      TaskFlowId id = null;

      // A dynamic id may evaluate to a String, which is parsed, or to a TaskFlowId, which is used
      // as is. Null or any other type throws TASKFLOW_CALL_ID_EL_NULL with the expression and the
      // activity id.
      if (taskFlowCall.isDynamic())
      {
        ELInterface el = ELInterface.getInstance();
        String msg = null;
        if (LOG.isFinest())
        {
            StringBuilder sb = new StringBuilder("dynamic task flow ID");
            sb.append(" in task flow activity with ID = ");
            sb.append(taskFlowCall.getIdAttribute());
            sb.append(DEFINED_IN);
            sb.append(taskFlowCall.getParsingContext().toString());
            msg = sb.toString();
        }
        String expression = taskFlowCall.getDynamicTaskFlowDefinitionIdExpression();
        Object value = el.getExpression(expression, msg, null);
        if (value instanceof String)
        {
          id = TaskFlowId.parse((String)value);
        }
        else if (value instanceof TaskFlowId)
        {
          id = (TaskFlowId)value;
        }
        else
          throw new ControllerException(ExceptionKey.TASKFLOW_CALL_ID_EL_NULL,
                                                        null,
                                                        new Object[]{expression, taskFlowCall.getId().toString()});
      }
      else
        id = taskFlowCall.getTaskFlowDefinitionId();

      // Reached with null when a static call carries no definition id or when parsing gives none;
      // callers never get null.
      if (id == null)
        throw new ControllerException(ExceptionKey.INVALID_TASKFLOW_ID,
                                                      null);
      return id;
    }
}
