package oracle.adfinternal.controller.state;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.faces.application.ViewExpiredException;
import javax.faces.context.ExternalContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import oracle.adf.controller.AdfcIllegalArgumentException;
import oracle.adf.controller.AdfcIllegalStateException;
import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.ControllerException;
import oracle.adf.controller.InvalidTaskFlowReentryException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.internal.IllegalViewPortStateException;
import oracle.adf.controller.internal.InvalidViewPortIdException;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adf.controller.internal.binding.DCTaskFlowBinding;
import oracle.adf.controller.internal.binding.RegionUtils;
import oracle.adf.controller.internal.binding.ViewPortRegionData;
import oracle.adf.controller.internal.security.AuthenticationRequiredException;
import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.internal.security.OperationType;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowReentry;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.security.ControllerSecurityManager;
import oracle.adf.share.ADFContext;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.http.ServletADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adf.share.security.ADFSecurityRuntimeException;
import oracle.adf.share.security.binding.BindingPermission;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.activity.ActivityLogicFactory;
import oracle.adfinternal.controller.activity.TaskFlowCallActivityLogic;
import oracle.adfinternal.controller.activity.TaskFlowReturnActivityLogic;
import oracle.adfinternal.controller.beans.AnnotationUtils;
import oracle.adfinternal.controller.beans.PreDestroyCache;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.savepoint.SavePointException;
import oracle.adfinternal.controller.savepoint.SavePointImpl;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.savepoint.SavePointUtil;
import oracle.adfinternal.controller.security.AdfcPermissionStateImpl;
import oracle.adfinternal.controller.security.AuthenticationHandler;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.ControllerSessionBindingListener;
import oracle.adfinternal.controller.util.ControllerSessionObject;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LRUMap;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.SessionInvalidateExternalContext;
import oracle.adfinternal.controller.util.StateParams;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.ViewIdUtils;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;
import oracle.javatools.annotations.Concealed;

/**
 * The <code>ControllerState</code> object holds the entire ADFc state for a
 * user's application session. There is one such object for each ADFc-enabled
 * session, which is stored in the session scope. For ADFc Fusion web
 * applications, there will be one and only one <code>ControllerState</code>
 * instance associated with an HTTPSession object for the application.
 */
@Concealed("Unsupported. Do not use.  Contact development")
public class ControllerState implements Serializable,
                                        ControllerSessionBindingListener,
                                        ControllerSessionObject
{
  private static final long serialVersionUID = 3L;

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ControllerState.class);

  /**
   * One stateless logic instance is shared by every ControllerState for abandoning task flows.
   */
  @CodeSharingSafe("MutableStaticField")
  private static final TaskFlowReturnActivityLogic TASK_FLOW_RETURN_LOGIC =
    (TaskFlowReturnActivityLogic) ActivityLogicFactory.getActivityImplementation("task-flow-return");

  /**
   * Default constructor for the <code>ControllerState</code> class.
   */
  ControllerState()
  {
    // The object is transient, so it is null after deserialization. initializeRequest uses that
    // null to detect a restored session.
    mDeserializationTestObject = new Object();  // set to something not null
  }

  /**
   * Indicates whether the ControllerState stored on the session belongs to
   * the same user session as the ControllerState of the given context.
   */
  public static boolean isPresentInSession(AdfcContext adfcContext)
  {
    boolean isPresent = false;
    Map<String, Object> sessionMap =
      JsfInterface.getInstance().getSessionMap();

    ControllerState currentState =
        (ControllerState) sessionMap.get("oracle.adf.controller.controllerState");
    if (currentState != null)
    {
      Map<String, Object> requestMap =
        JsfInterface.getInstance().getRequestMap();
      // The request map must exist before session identities can be compared.
      if (requestMap == null)
      {
        throw new ControllerException(ExceptionKey.REQUEST_NOT_INITIALIZED);
      }
      // The adfcContext must already hold a ControllerState. Its random session prefix is compared
      // with the one on the session to tell whether the session still holds the same user
      // session's state.
      ControllerState originalState = adfcContext.getControllerState();
      String reqToken = originalState.getTokenGenerator().getSessionIdentifier();
      isPresent =
        currentState.getTokenGenerator().getSessionIdentifier().equals(reqToken);
    }
    return isPresent;
  }

  /**
   * This method is deprecated. The ControllerState object should be obtained
   * via the AdfcContext interface.
   * <p>
   * Retrieve the current ControllerState object.
   * 
   * @return the ControllerState object associated with the current request.
   */
  @Deprecated
  @Concealed("Unsupported. Do not use.  Contact development")
  public static ControllerState getInstance()
  {
    return AdfcContext.getCurrentInstance().getControllerState();
  }

  /**
   * Do the phase 1 work of synchronizing the control flow state. This work is
   * executed during phase 1 of the JSF lifecycle: the restoreView phase. This
   * work provides everything we need for the other phases, but intentionally
   * does not do anything that must be done in phase 2. For example, this code
   * will get called twice for each GET event - once during the first phase and
   * again during the generated RedirectPhase. When we get called for phase 1,
   * we don't do everything here - we save the phase 1 restoration state so we
   * won't have to do the work again when we get called for the RedirectPhase.
   * During redirect phases, we restore the phase 1 state, and then we can do the
   * phase 2 restoration.
   *
   * @param adfcContext the current context object for this request.
   * @return true if the method completed successfully and the adfcontext
   * processing should continue, and false otherwise
   * @see #synchronizeStatePart2
   * @see #finalizeRequest
   */
  public boolean synchronizeStatePart1(AdfcContext adfcContext)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.STATE_SYNCHRONIZE);

    if (LOG.isFinest())
    {
      LOG.finest("ADFc: ControllerState.synchronizeStatePart1() started");
    }

    try
    {
      // Make sure security state is set
      ADFContext.findCurrent().getSecurityContext().setPermissionState(
          AdfcPermissionStateImpl.getInstance());

      timer.start();

      // The part 1 work may already have been done for this request, in
      // which case there is nothing left to do.
      if (isStateSynchronizedPart1(adfcContext))
      {
        return true;
      }

      RequestState requestState = adfcContext.getRequestState();

      SuspendedState suspendedState = getSuspendedState();
      boolean resumingNavigation = false;
      // A suspended navigation is resumed only for an authenticated user. Otherwise it is cleared
      // so that an anonymous request cannot pick it up.
      if (suspendedState != null && suspendedState.restoreRequest())
      {
        // only resume a suspended navigation for an authenticated user
        if (ADFContext.findCurrent().getSecurityContext().isAuthenticated())
        {
          resumingNavigation = true;
          adfcContext.setRequestState(suspendedState.restoreRequestState(adfcContext));
        }
        else
        {
          suspendedState.clear();
          suspendedState = null;
        }
      }

      // Once the flag is set for a request, it is not reset from the parameters.
      if (!requestState.isSubmittedFromDialogWindow())
      {
        requestState.setSubmittedFromDialogWindow(getDialogFlagFromRequest());
      }

      boolean continueRequest = true;
      StateInstance stateInstance = null;

      // Look to see if the request has a hidden field associated with it.
      String stateId = mStateManager.getStateInstanceIdFromRequest();
      // The submitted id is stored before any branching. Part 2 reads it back to pick the
      // exception key. When the token-invalid flag is set, this id is never null, because that
      // flag is only set when a stateId was submitted.
      requestState.setSubmittedStateId(stateId);

      if (stateId == null)
      {
        if (LOG.isFinest())
        {
          LOG.finest("ADFc: stateId is null");
        }
        initializeRootViewPort(adfcContext);
        requestState.setInitialRequest(true);
      }
      else
      {
        stateInstance = mStateInstanceMap.get(stateId);

        // An unknown token always ends either in an exception or in a fresh root view port with
        // the token marked invalid. synchronizeStatePart2 then decides from that flag whether to
        // re-initialise or report the stale token.
        if (stateInstance == null)
        {
          if (LOG.isFinest())
          {
            LOG.finest(
                java.lang.String.format("ADFc: stateId '%s' not found on map",
                                        stateId));
          }

          // A window id is required to tell a closed window apart from a released state.
          String windowId = AdfvInterface.getInstance().getCurrentWindowId();

          if (windowId == null)
          {
            throw new ControllerException(ExceptionKey.NULL_WINDOW_ID);
          }

          // First check to see if we have an invalid window.
          Date closeTime = mClosedWindows.get(windowId);

          // windowClosed() records every closed window with its time. A later request from such a
          // window is rejected here rather than given a new root view port.
          if (closeTime != null)
          {
            // We're handling a request for a window we believed we had already
            // closed.
            Object[] params = new Object[] { windowId, closeTime.toString() };
            LOG.severe("WINDOW_ALREADY_CLOSED", params);
            throw new ControllerException(ExceptionKey.WINDOW_ALREADY_CLOSED,
                                          null,
                                          new Object[] { windowId });
          }

          // The state token isn't in our map, but it is of a state token
          // that this session was issued. This indicates that the state
          // was probably released.

          if (stateId.startsWith(mTokenGenerator.getSessionIdentifier()))
          {
            // The token carries this session's prefix but is no longer mapped, so its state
            // instance was released. A new root view port is only created while the limit has
            // room. At the limit the request ends with a ViewExpiredException.
            if (LOG.isFine())
            {
              LOG.fine(
                  java.lang.String.format("ADFc: state id '%s' was released; '%s' root viewports active",
                                          stateId,
                                          mActiveRootViewPorts.size()));
            }
            // There is a maximum number of RVPs that can be active, and we've
            // exceeded it
            if (mRootViewPortLimit != -1 && 
                mActiveRootViewPorts.size() >= mRootViewPortLimit)
            {
              // The value of the JSF_STATE_TOKEN did not match a valid state ID
              AdfcIllegalStateException adfcException = new AdfcIllegalStateException(ExceptionKey.STATE_ID_RELEASED);
              throw new ViewExpiredException(adfcException, null);
            }
            else
            {
              // We get to go ahead and create a new RVP
              initializeRootViewPort(adfcContext);
            }
          }
          else
          {
            // A token without this session's prefix, for example one issued in an earlier session,
            // is not treated as released. A new root view port is always created for it.
            initializeRootViewPort(adfcContext);
          }

          // Indicate that we had a bogus StateToken - after setting the 
          // RequestState.
          requestState.setStateTokenInvalid(true);
        }
        else
        {
          ViewPortContextImpl currentViewPort =
            mAllViewPorts.get(stateInstance.getCurrentViewPortContextId());

          if (currentViewPort == null)
          {
            if (LOG.isFinest())
            {
              LOG.finest(java.lang.String.format("ADFc: stateId '%s' found, current viewport '%s' not found",
                                                 stateId,
                                                 stateInstance.getCurrentViewPortContextId()));
            }
            InvalidViewPortIdException ivpe =
                new InvalidViewPortIdException(stateInstance.getCurrentViewPortContextId());
            LOG.severe(ivpe);
            throw ivpe;
          }

          PageFlowStack stack = currentViewPort.getPageFlowStack();

          // Every live view port is expected to keep at least one page flow stack entry. peek()
          // below depends on it.
          if (stack == null || stack.size() == 0)
          {
            ControllerException ce =
              new ControllerException(ExceptionKey.EMPTY_PAGEFLOW_STACK);
            LOG.severe(ce);
            throw ce;
          }

          PageFlowStackEntry pageFlowStackEntry = stack.peek();
          String topOfPageFlowStackEntryId =
            pageFlowStackEntry.getInstanceToken();
          String submittedPageFlowStackEntryId =
            stateInstance.getPageFlowStackEntryId();

          // A submitted stack entry that is not the top means the user navigated outside the
          // controller, for example with the browser back button. The stack must be rolled back or
          // forward to the submitted entry.
          if (!topOfPageFlowStackEntryId.equals(submittedPageFlowStackEntryId))
          {
            if (LOG.isFine())
            {
              LOG.fine(
                  java.lang.String.format("ADFc: Unexpected navigation. [top, submitted] = [%s,%s]",
                                          topOfPageFlowStackEntryId,
                                          submittedPageFlowStackEntryId));
            }
            // Indicate that Part1 is done, to prevent getting called again when
            // we execute the redirect GET. If we get called again on those
            // later request, we will just return because our part1 work is
            // already done.
            requestState.setStateSynchronizedPart1(true);

            // recoverState can throw InvalidTaskFlowReentryException when a task flow on the way
            // back up forbids reentry.
            recoverState(adfcContext, requestState, currentViewPort,
                         submittedPageFlowStackEntryId);
          }
          else
          {
            // StateToken was valid - there was no recovery to be performed. We
            // still have to update the RequestState to reflect the current
            // view port and state instance.
            setRequestState(adfcContext, requestState, stateInstance);
          }
        }
      }

      // Resuming runs only after the request state points at a view port, because the resumed
      // navigation executes there.
      if (resumingNavigation && suspendedState != null)
      {
        continueRequest = suspendedState.resume(adfcContext);
      }

      // Indicate that the state has been synchronized.
      requestState.setStateSynchronizedPart1(true);

      if (LOG.isFinest())
      {
        LOG.finest("ADFc: ControllerState.synchronizeStatePart1() completed");
      }

      timer.stop();

      return continueRequest;
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Do the phase 2 work of synchronizing the control flow state. This work is
   * used to handle more advanced state tasks, such as determining whether
   * we are in an initial or bookmark request - things that can't be determined 
   * correctly in a phase 1 JSF lifecycle restoration.
   *
   * @param adfcContext the current context object for this request.
   * @param isInternalView true if this is an internal viewId request
   * @return true if the request processing should continue, false otherwise.
   * @see #synchronizeStatePart1
   * @see #finalizeRequest
   */
  public boolean synchronizeStatePart2(AdfcContext adfcContext,
                                       boolean isInternalView)
  {
    if (LOG.isFinest())
    {
      LOG.finest("ADFc: ControllerState.synchronizeStatePart2() started");
    }

    // The part 2 work may already have been done for this request, in
    // which case there is nothing left to do.
    if (isStateSynchronizedPart2(adfcContext))
    {
      return true;
    }
    boolean continueRequest = true;
    RequestState requestState = adfcContext.getRequestState();

    if (requestState == null)
    {
      LOG.severe("INVALID_REQUEST_STATE");
      throw new ControllerException(ExceptionKey.INVALID_REQUEST_STATE);
    }

    RootViewPortContextImpl rootViewPort =
      adfcContext.getCurrentRootViewPort();

    // Update the requestState with the redirect status.
    if (rootViewPort != null)
    {
      // The outstanding-redirect flags are moved from the root view port onto this request and
      // then cleared on the view port. Each flag is therefore seen by exactly one request, the one
      // following the redirect.
      requestState.setBookmarkRedirectOutstanding(rootViewPort.isBookmarkRedirectOutstanding());
      requestState.setNormalRedirectOutstanding(rootViewPort.isNormalRedirectOutstanding());
      requestState.setInitialRedirectOutstanding(rootViewPort.isInitializationRedirectOutstanding());

      // Now that we have stored the redirect status in the request state,
      // we can turn off the redirect status flags on the root view port.
      rootViewPort.setBookmarkRedirectOutstanding(false);
      rootViewPort.setInitializationRedirectOutstanding(false);
      rootViewPort.setNormalRedirectOutstanding(false);
    }

    // get the <f:view> root viewId
    String viewId = JsfInterface.getInstance().getRootViewId();

    if (viewId != null)
    {
      // initializeState returns true when the request must stop, for example because
      // authentication was started or an error response was sent. That is why its result is
      // negated into continueRequest.
      if (requestState.isInitialRequest())
      {
        // Initialize the ControllerState
        continueRequest = !initializeState(adfcContext, viewId);
        
        if (continueRequest)
        {
          if (requestState.isRemoteProducerRequest())
          {
            TaskFlowId taskFlowId = 
              RegionUtils.getRemoteRequest().getTaskFlowId();

            try
            {
              // A remote producer request must pass the task flow's transport and read checks. An
              // AuthenticationRequiredException becomes a 401 response and stops the request
              // instead of starting a login.
              ControllerSecurityManager security = 
                ControllerContext.getInstance().getSecurity();

              // Ensure the transport for the task flow..
              security.enforceTransport(taskFlowId);
              // requires the read permission.
              AuthorizationEnforcer.checkRead(taskFlowId);
            }
            catch(AuthenticationRequiredException e)
            {
              try 
              {
                JsfInterface.getInstance().sendUnauthorizedResponse();
                continueRequest = false;
              } 
              catch (IOException exp)
              {
                throw new RuntimeException(exp);                
              }
            }
          }

          if (continueRequest) 
          {
            // check for bookmark redirects and bookmark handling
            handleBookmarkDereference(adfcContext, viewId);
          }
        }
      }
      else if (requestState.isStateTokenInvalid())
      {
        // If the requested view has a bookmark, the state is initialized
        // again and the bookmark is handled.
        if (isBookmarkDereference(viewId) != null)
        {
          continueRequest = !initializeState(adfcContext, viewId);
          if (continueRequest)
          {
            handleBookmarkDereference(adfcContext, viewId);
          }
        }
        else
        {
          // There was an invalid state token for the request. A postback
          // to a valid view activity is reported as an error; otherwise
          // the state is initialized again.
          ActivityId activityId = ViewIdUtils.viewIdToActivityId(null, viewId);
          if (activityId != null && ViewIdUtils.isValidViewActivity(activityId))
          {
            if (!ViewIdUtils.isValidViewActivity(activityId) ||
                AdfvInterface.getInstance().isPostbackRequest() )
            {
              // For a postback with a stale token the key is chosen as follows: a new session
              // means a timeout; this session's prefix means the state was released; anything else
              // is a plain invalid id.
              ExceptionKey key = ExceptionKey.INVALID_STATE_ID;
              if (JsfInterface.getInstance().isNewSession())
              {
                key = ExceptionKey.INVALID_STATE_ID_TIMEOUT;
              }
              else if (requestState.getSubmittedStateId().startsWith(
                                  mTokenGenerator.getSessionIdentifier()))
              {
                if (LOG.isFine())
                {
                  String stateId = requestState.getSubmittedStateId();
                  LOG.fine(java.lang.String.format("ADFc: state id '%s' was released.",
                                                   stateId));
                }
                key = ExceptionKey.STATE_ID_RELEASED;
              }

              // The value of the JSF_STATE_TOKEN did not match a valid state ID
              AdfcIllegalStateException exp =
                new AdfcIllegalStateException(key);
              LOG.severe(exp);
              if (LOG.isFine())
              {
                LOG.fine(
                    "ADFc: invalid state ID = [" + requestState.getSubmittedStateId()
                    + "], current session ID = [" + mTokenGenerator.getSessionIdentifier() + "]");
              }
              throw exp;
            }
            else
            {
              continueRequest = 
                !initializeState(adfcContext, viewId);
            }
          }
          else
          {
            continueRequest = 
              !initializeState(adfcContext, viewId);
          }
        }
      }
      else
      {
        if (!AdfvInterface.getInstance().isInternalViewRequest())
        {
          // Permission is checked before the view id is recorded, because recording it delivers
          // navigation events to the current view port.
          checkPermission(adfcContext, viewId);
          setSubmittedViewId(adfcContext, viewId);
        }
        handleBookmarkDereference(adfcContext, viewId);
      }

      // if we resumed navigation with security allowed us to continue the
      // request, then we need clean up any remaining kept attributes
      SuspendedState suspendedState = getSuspendedState();
      // The suspended state is cleared only once the user is authenticated. An unauthenticated
      // request leaves it in place for a later resume.
      if (suspendedState != null &&
          ADFContext.findCurrent().getSecurityContext().isAuthenticated())

      {
        suspendedState.clear();
      }
    }
    else if (isInternalView && requestState.isInitialRequest())
    {
      // the request is still an InitialRequest
      if (adfcContext.getCurrentRootViewPort() == null)
      {
        // initialize a new root view port context
        StateInstance stateInstance = newRootViewPort(adfcContext, true);
        setRequestState(adfcContext, requestState, stateInstance);
      }
      // remember that there's no viewId - don't perform the save
      // point and the bookmark handling 
      setSubmittedViewId(adfcContext, null);
    }

    // Indicate that the state has been synchronized (part 2).
    requestState.setStateSynchronizedPart2(true);

    if (LOG.isFinest())
    {
      LOG.finest("ADFc: ControllerState.synchronizeStatePart2() completed");
    }

    return continueRequest;
  }
  /**
   * Returns a map that is thread safe and that removes the oldest
   * RootViewPort when the limit set by the MAX_ROOT_VIEW_PORTS property
   * is exceeded.
   * 
   * If the property is -1, then no limit on RVPs is enforced.
   * 
   */
  Map<String, RootViewPortContextImpl> getActiveRootViewPortsMap()
  {
    Map<String, RootViewPortContextImpl> map = null;
    // The property is read once per ControllerState and cached in mMaxRVPs. resetRootViewPortMap()
    // replaces the cached string to force a different size.
    if (mMaxRVPs == null)
    {
      // We only want to grab this value from the configuration once       
      mMaxRVPs = ControllerConfig.getProperty(ControllerProperty.MAX_ROOT_VIEW_PORTS).toString();
    }
    // Put the String value into an integer for use with the LRUMap
    Integer size = 0;
    try
    {
      size = Integer.valueOf(mMaxRVPs);
    }
    catch (NumberFormatException nfe)
    {
      // The configured value is not an integer! Warning & defaults
      if (LOG.isWarning())
      {
        LOG.warning("INVALID_PROPERTY_VALUE",
                    new Object[] {ControllerProperty.MAX_ROOT_VIEW_PORTS, mMaxRVPs});
      }
      // Default to the property's default value
      size = ((Integer) ControllerProperty.MAX_ROOT_VIEW_PORTS.getDefaultValue()).intValue();
    }

    // If the property stored has a value of -1 then no limit is needed
    if (size.intValue() == -1)
    {
      if (LOG.isInfo())
      {
        LOG.info(java.lang.String.format(
                    "ADFc: %s value set to '-1' - no limit on RootViewPorts",
                    ControllerProperty.MAX_ROOT_VIEW_PORTS));
      }
      map = new StateLRUMap<String, RootViewPortContextImpl>(this, -1);
    }
    else
    {
      // Values below the minimum are raised to the minimum
      if (size.intValue() < MINIMUM_RVP_UPPER_BOUND)
      {        
        if (LOG.isFine()) 
        {
          LOG.fine(java.lang.String.format("The value '%s' for %s is too small - setting to %s",
                                           size,
                                           ControllerProperty.MAX_ROOT_VIEW_PORTS,
                                           MINIMUM_RVP_UPPER_BOUND));
        }        
        size = MINIMUM_RVP_UPPER_BOUND;
      }      
      if (LOG.isInfo()) 
      {
        LOG.info(java.lang.String.format("ADFc: Limiting the number of RootViewPorts to %s", 
                                         size));
      } 
      map = new StateLRUMap<String, RootViewPortContextImpl>(this, size);
    }
    // The effective limit is recorded here and used by synchronizeStatePart1. When no more root
    // view ports may be created, a released token produces a ViewExpiredException instead of a new
    // root view port. Examples: "3" becomes 5, "12" stays 12, "-1" stays -1 (no limit), "-3"
    // becomes 5, and a non-numeric value takes the property default and then passes the same
    // checks.
    mRootViewPortLimit = size;
    // wrap the LRUMap in a Collections.synchronizedMap, for thread safety
    return Collections.synchronizedMap(map);
  }


  /**
   * Resets the properties used in constructing the LRUMap so that
   * it can be recreated with a new size limit.
   * @param size the new limit
   */
  void resetRootViewPortMap(String size)
  {
    // The map is rebuilt from scratch, so the new map starts empty. Root view ports held in the
    // previous map are not carried into it, although mAllViewPorts still holds them.
    mMaxRVPs = size;
    mActiveRootViewPorts = getActiveRootViewPortsMap();
  }  
  
  /**
   * Looks at the submitted viewID and checks for bookmark activity.
   * It is a bookmark deference if the activity of the viewID has a bookmark
   * definition.
   * @param adfcContext the current ADFcontext
   * @param viewId the viewID to consider
   */
  private boolean handleBookmarkDereference(AdfcContext adfcContext, String viewId)
  {
    // The bookmark is not recorded again on the redirect GET that a bookmark redirect produced.
    // Otherwise the bookmark method would run twice for one navigation.
    Bookmark bookmark = isBookmarkDereference(viewId);
    // if the bookmark redirect is already pending, we are in the 
    // redirect GET
    if (bookmark != null)
    {
      RequestState requestState = adfcContext.getRequestState();
      if (!requestState.isBookmarkRedirectOutstanding())
      {
        requestState.setBookmarkDereference(bookmark);
      }
    }
    return bookmark != null;
  }

  /**
   * Establish a minimal state for a basic user session.
   *
   * @param adfcContext the current context object for this request.
   *
   * @throws ControllerException if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  public void establishBasicState(AdfcContext adfcContext)
  {
    synchronizeStatePart1(adfcContext);
    initializeRootViewPort(adfcContext);
  }

  /**
   * Create a new root view port and make it current on the request state.
   * <b>postcondition:</b> The new root viewport is added to the
   * <code>mActiveRootViewPorts</code> map with the RVP's viewPortId as the
   * map key.
   *
   * @param adfcContext the current context object for this request.
   * @throws ControllerException if the method encounters unexpected
   * circumstances which are likely a bug in the controller implementation.
   */
  private void initializeRootViewPort(AdfcContext adfcContext)
  {
    RequestState requestState = adfcContext.getRequestState();
    StateInstance stateInstance = newRootViewPort(adfcContext, true);

    // Make the new root view port current on the request state.
    setRequestState(adfcContext, requestState, stateInstance);
  }

  /**
   * Check to see if the current user has authorization to see the view 
   * specified in the viewId.
   * <p>
   * If the user needs to authenticate, the authentication is started. If
   * the user lacks permission, the exception is handled by the control
   * flow engine.
   * 
   * @param viewId the view ID (ViewHandler ID) in the form of a URL.
   * @return true if permission to view the view, or false if not.
   */
  private boolean checkPermission(AdfcContext adfcContext, String viewId)
  {
    // determine if there is user authorized to see this view.
    ActivityId activityId = ViewIdUtils.viewIdToActivityId(null,
                                                           viewId);
    if (activityId != null)
    {
      try
      {
        AuthorizationEnforcer.checkPermission(activityId, OperationType.VIEW);
      }
      catch (AuthenticationRequiredException e)
      {
        // When authentication is needed, the result of authenticate() decides whether the request
        // may go on.
        return AuthenticationHandler.authenticate();
      }
      catch (ADFSecurityRuntimeException e)
      {
        // A denied permission is routed through the control flow engine. The request continues
        // only if that handling did not complete the response.
        ControlFlowEngine.getInstance().handleException(adfcContext, e);      
        return JsfInterface.getInstance().getResponseComplete();
      }
    }
    
    // the user has permission to see the view
    return true;
  }
  /**
   * Perform the common initialization behavior for the Controller State.
   * This method is called when:
   * a) this is an initial request
   * b) we have a bookmark activity for the viewId and the state token
   * is invalid
   * c) the state token is invalid and the request is not a postback to
   * a valid view activity
   * @param adfcContext the current context object for this request.
   * @param viewId the viewID requested by this request
   * @return true if the request should not continue, false otherwise
   * @throws ControllerException thrown if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  private boolean initializeState(AdfcContext adfcContext, String viewId)
  {
    // The view id is recorded before the permission check, so it is stored even when the request
    // then stops for authentication.
    setSubmittedViewId(adfcContext, viewId);
  
    // The root view port is read before the checks, so a current root view port must already
    // exist, as set up in part 1.
    RootViewPortContextImpl rootViewPort =
      adfcContext.getCurrentRootViewPort();

    // checkPermission returns false when authentication was started or the exception handler
    // completed the response. The caller then stops the request.
    if (!checkPermission(adfcContext, viewId))
    {
      return true;
    }
    // Remember the current state instance as the page state instance.
    mStateManager.setPageStateInstance(
      adfcContext.getRequestState().getCurrentStateInstance());
    // Mark the request as an initial request
    RequestState requestState = adfcContext.getRequestState();
    requestState.setInitialRequest(true);
    requestState.setInitialRedirectIssued(false);
    rootViewPort.setInitializationRedirectOutstanding(false);

    return false;
  }


  /**
   * Called at the end of processing each request into the viewController.
   *
   * @param adfcContext the current context object for this request.
   * @param extContext ExternalContext object
   * @throws ControllerException thrown if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  public void finalizeRequest(AdfcContext adfcContext,
                              ExternalContext extContext)
  {
    if (!mReleased)
    {
      // The session objects are re-put only while the state is live and HA support is on. After
      // valueUnbound there is nothing left to replicate.
      Boolean haSupport = (Boolean) ControllerConfig.getProperty(
              ControllerProperty.ADF_SCOPE_HA_SUPPORT);
      if (haSupport != null && haSupport.booleanValue())
      {
        pokeSessionObjects(adfcContext, extContext);
      }
    }
    RequestState requestState = adfcContext.getRequestState();

    // Pre-navigate listeners live for one request only and are cleared even when no poke happens.
    requestState.clearPreNavigateListeners();
  }

  /**
   * Called at the start of request processing to detect whether the
   * ControllerState was deserialized. A deserialized instance has a null
   * mDeserializationTestObject, since that field is transient; in that case
   * a warning is logged unless adf-scope-ha-support is enabled.
   *
   * @see ControllerState#mDeserializationTestObject
   */
  public synchronized void initializeRequest(AdfcContext adfcContext)
  {
    ControllerState state = adfcContext.getControllerState();

    // A brand new session cannot hold a deserialized state, so nothing is checked.
    if (JsfInterface.getInstance().isNewSession())
    {
      // Nothing to detect for a new session.
    }
    else if (state.mDeserializationTestObject == null)
    {
      // The test object is recreated immediately, so the warning is logged once per
      // deserialization and not on every request.
      state.mDeserializationTestObject = new Object();

      // The test object is transient, so a null value here means that
      // deserialization occurred.
      Boolean haSupport = (Boolean) ControllerConfig.getProperty(
              ControllerProperty.ADF_SCOPE_HA_SUPPORT);
      if (haSupport == null || !haSupport.booleanValue())
      {
        LOG.warning("DESERAILIZED_SESSION_DETECTED");
      }
    }
  }

  /**
   * Find the root view port for the state instance submitted on the
   * request, if there is one.
   *
   * @param extContext The ExternalContext object
   * @return the RootViewPortContextImpl for this request.
   */
  RootViewPortContextImpl getRootViewPortFromRequest(ExternalContext extContext)
  {
    RootViewPortContextImpl rootViewPort = null;
    String stateId = mStateManager.getStateInstanceIdFromRequest();

    if (stateId != null)
    {
      if (LOG.isFine())
      {
        String msg = java.lang.String.format(
                        "ADFc: found stateId [%s] on the request.",
                        stateId);
        LOG.fine(msg);
      }
      StateInstance stateInstance = mStateInstanceMap.get(stateId);

      if (stateInstance != null)
      {
        ViewPortContextImpl currentViewPort =
          mAllViewPorts.get(stateInstance.getCurrentViewPortContextId());

        if (currentViewPort != null)
        {
          rootViewPort = currentViewPort.getRootViewPortImpl();
        }
        if (rootViewPort == null && LOG.isFine())
        {
          String msg = java.lang.String.format(
                          "ADFc: failed to find a root view port for stateId [%s].",
                          stateId);
          LOG.fine(msg);
        }
      }
    }
    else if (LOG.isFine())
    {
      String msg = java.lang.String.format("ADFc: no stateId found on the request, request path = [%s].",
                                           extContext.getRequestPathInfo());
      LOG.fine(msg);
    }

    // Looking a root view port up from the request also marks it most recently used, which
    // protects it from LRU eviction. A null root view port is ignored.
    touchRootViewPort(rootViewPort);
    return rootViewPort;
  }

  /**
   * Expire the page flow stack snapshots of the current root view port.
   */
  public void expireStackSnapshots(AdfcContext adfcContext)
  {
    RootViewPortContextImpl rootViewPort =
      adfcContext.getCurrentRootViewPort();
    
    if (rootViewPort != null)
    {
      rootViewPort.expireSnapshots(adfcContext, this);
    }
  }
  

  /**
   * If this page has a bookmark node associated with it, return it.
   *
   * @param viewId to find the view activity to see if it has a bookmark
   */
  private Bookmark isBookmarkDereference(String viewId)
  {
    Bookmark bookmark = null;

    AdfvInterface viewLayer = AdfvInterface.getInstance();

    // only non-postback requests dereference a bookmark
    if (!viewLayer.isPostbackRequest())
    {
      ActivityId activityId = ViewIdUtils.viewIdToActivityId(null,
                                                             viewId);

      if (activityId != null)
      {
        Activity activity =
          MetadataService.getInstance().getActivity(activityId);

        if (activity != null)
        {
          View view = (View)activity.getMetadataObject();
          bookmark = view.getBookmark();
        }
      }
    }

    return bookmark;
  }

  /**
   * Update the RequestState with the current root view port context, the
   * current view port context, and the current PageFlowScope.
   *
   * @param requestState the RequestState object for this request
   * @param stateInstance the current state instance of the ControllerState
   * for the request.
   * @see #synchronizeStatePart1
   */
  void setRequestState(AdfcContext adfcContext,
                                 RequestState requestState,
                                 StateInstance stateInstance)
  {
    ViewPortContextImpl currentViewPort =
      mAllViewPorts.get(stateInstance.getCurrentViewPortContextId());
    RootViewPortContextImpl rootViewPort =
      currentViewPort.getRootViewPortImpl();

    // Make sure the correct PageFlowScope is the current one for this request
    PageFlowStack currentStack = currentViewPort.getPageFlowStack();
    PageFlowStackEntry currentStackEntry = currentStack.peek();
    PageFlowScopeStack scopeStack = currentStackEntry.getPageFlowScopeStack();
    // The submitted state instance decides which page flow scope is on top. Every later scope
    // lookup in this request depends on it.
    scopeStack.setTopOfStack(stateInstance.getPageFlowScopeId());
    requestState.setPageFlowScopeReady(true);

    // Store the necessary state information in requestState object for later
    requestState.setCurrentStateInstance(stateInstance);
    requestState.setCurrentRootViewPortContext(rootViewPort);
    // The current view port is updated through the context overload, so the rest of the request
    // follows the selected view port.
    requestState.setCurrentViewPortContext(adfcContext, currentViewPort);
    requestState.setSubmittedViewPortId(currentViewPort.getViewPortId());
  }


  /**
   * Recover the state when the JSF state token has a valid value but the
   * user executed some sort of unexpected navigation. The page flow stack
   * entries above the submitted entry are abandoned and the entries that
   * are missing are reentered.
   *
   * @param adfcContext the current ADFcContext object for the request
   * @param requestState the current RequestState object for the request
   * @param viewPort the viewport in which the recovered state should occur
   * @param toPageFlowStackEntryId this entry will become the current
   * stack entry after state recovery
   * @throws ControllerException if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  private void recoverState(AdfcContext adfcContext, RequestState requestState,
                            ViewPortContextImpl viewPort,
                            String toPageFlowStackEntryId)
  {
    LOG.fine("ADFc: Recovering controller state");

    // Entries above the submitted one are handled top-down. For each one the request state is
    // first pointed at that entry's own state instance, so the abandon logic runs in its scope,
    // and only then is the entry popped.
    PageFlowStack pageFlowStack = viewPort.getPageFlowStack();

    // First build the delta betweeen the submitted jsf stateToken
    // pageFlowStackEntry and the top of the stack on the controllerState.
    PageFlowStackDelta stackDelta = pageFlowStack.getDelta(toPageFlowStackEntryId);

    // Set the URLEncodeRequired flag in the requestState to inform the RenderView
    // phase that the state must be encoded in the final response.
    requestState.setURLEncodeRequired(true);

    // Pop the pageFlowStackEntries that need to be popped
    for (PageFlowStackEntry entry : stackDelta.getRemoveEntries())
    {
      // Conform the state information in the requestState object to the
      // current pageFlowStackEntry.
      setRequestState(adfcContext, requestState, entry.getPageFlowScope(adfcContext).getStateInstance());
      // Invoke the "abandon" method on the return activity for each
      // pageFlowStackEntry.
      abandonTaskFlow(adfcContext, entry);
      // Remove the entry from the stack.
      pageFlowStack.pop(adfcContext);
    }

    // After the pops the request state is pointed at the new top. Reentered task flows are then
    // pushed relative to it.
    PageFlowStackEntry fromEntry = pageFlowStack.peek();
    setRequestState(adfcContext, requestState, fromEntry.getPageFlowScope(adfcContext).getStateInstance());

    // Attempt to add the entries back to the stack.
    for (PageFlowStackEntry toEntry : stackDelta.getAddEntries())
    {
      reenterTaskFlow(adfcContext, toEntry);
    }
  }

  /**
   * This method calls the "abandon" method on the return activity
   * for the taskFlowStackEntry that is passed in as an argument.
   *
   * @param adfcContext the current ADFcContext object for the request
   * @param entry the entry on which to call the control flow case
   * @throws ControllerException if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  private void abandonTaskFlow(AdfcContext adfcContext,
                               PageFlowStackEntry entry)
  {
    if (LOG.isFine())
    {
      LOG.fine("ADFc: Abandoning task flow " + entry.getTaskFlowCallActivityId());
    }
    TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, entry);
  }

  /**
   * Post recovery this method will add entries back to the stack based on
   * whether or not they allow reentry. If the task flow allows reentry
   * independent of the outcome, the task flow is reentered. If the reentry
   * depends on the outcome, the task flow is reentered only if it was
   * completed and reentry is allowed for the entry; otherwise an exception
   * is thrown.
   *
   * @param adfcContext the current ADFcContext object for the request
   * @param toEntry entry to reenter
   * @throws ControllerException if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  private void reenterTaskFlow(AdfcContext adfcContext,
                               PageFlowStackEntry toEntry)
  {
    if (LOG.isFine())
    {
      LOG.fine("ADFc: Attempting to reenter task flow " + toEntry.getTaskFlowCallActivityId());
    }
    // Get task flow definition
    MetadataService metadataService = MetadataService.getInstance();
    TaskFlowDefinition taskFlowDefinition =
      metadataService.getTaskFlowDefinition(toEntry.getTaskFlowDefinitionId());

    TaskFlowReentry reentry = taskFlowDefinition.getTaskFlowReentry();

    // Reentry rules: allowed and not outcome-dependent always reenters. Allowed and
    // outcome-dependent reenters only an entry that completed and allows reentry. Any other
    // combination throws InvalidTaskFlowReentryException.
    if ( reentry.isAllowed() && !reentry.isOutcomeDependent() )
    {
      doTaskFlowReentry(adfcContext, toEntry);
    }
    // Else this case reflects an entry that satisfies the "after return" case
    else if ( reentry.isAllowed() && reentry.isOutcomeDependent() )
    {
      // If the entry was completed we can re-enter normally, else we need to
      // handle the "invalid reentry" exception.
      if ( toEntry.getTaskFlowStatus().equals(TaskFlowStatus.COMPLETED) &&
           toEntry.isReentryAllowed() )
      {
        doTaskFlowReentry(adfcContext, toEntry);
      }
      else
      {
        reentryNotAllowed(toEntry);
      }
    }
    else
    {
      reentryNotAllowed(toEntry);
    }
  }


  /**
   * Handles the task flow reentry case by calling the Task Flow Call
   * Activity Logic.
   *
   * @param adfcContext the current ADFcContext object for the request
   * @param toEntry entry to reenter
   */
  private void doTaskFlowReentry(AdfcContext adfcContext,
                                 PageFlowStackEntry toEntry)
  {
    if (LOG.isFine())
    {
      String msg = java.lang.String.format(
                      "ADFc: Reentering task flow, taskFlowId=[%s]",
                      toEntry.getTaskFlowDefinitionId());
      LOG.fine(msg);
    }

    // A fresh logic object is created for every reentry instead of a shared static like
    // TASK_FLOW_RETURN_LOGIC.
    TaskFlowCallActivityLogic logic = new TaskFlowCallActivityLogic();

    logic.reenterTaskFlow(adfcContext, toEntry);
  }


  /**
   * If the task flow does not allow reentry an InvalidTaskFlowReentryException
   * will be thrown.
   *
   * @param toEntry entry to reenter
   * @throws InvalidTaskFlowReentryException
   */
  private void reentryNotAllowed(PageFlowStackEntry toEntry)
  {
    InvalidTaskFlowReentryException e =
      new InvalidTaskFlowReentryException(ExceptionKey.TASKFLOW_REENTRY_FORBIDDEN, 
                                          null,
                                          new Object[]{toEntry.getTaskFlowDefinitionId()});
    if (LOG.isFine())
    {
      LOG.fine(e.getLocalizedMessage());
    }
    throw e;
  }

  /**
   * Get the state instance for the passed in instance id. Return null
   * if the state instance does not exist.
   * @param instanceId state instance id to look for
   * @return the state instance given the id
   */
  public StateInstance getStateInstance(String instanceId)
  {
    StateInstance result = null;

    if (instanceId != null)
    {
      result = mStateInstanceMap.get(instanceId);
    }
    return result;
  }

  /**
   * @return the state instance count
   */
  public int getStateInstanceCount()
  {
    return mStateInstanceMap.size();
  }

  /**
   * @return the page flow stack snapshot count of all active root view ports
   */
  public int getPageFlowStackSnapshotCount()
  {
    int count = 0;

    for (ViewPortContextImpl viewPort : mActiveRootViewPorts.values())
    {
      count += viewPort.getPageFlowStackSnapshotCount();
    }

    return count;
  }
  
  /**
   * Check whether the "_adf.dialog" request parameter is present on the
   * current request.
   */
  private boolean getDialogFlagFromRequest()
  {
    boolean result = false;

    Map requestParams = JsfInterface.getInstance().getRequestParameterMap();

    // Any value of "_adf.dialog", including an empty one, marks the request as coming from a
    // dialog window.
    String flag = (String) requestParams.get("_adf.dialog");
    if (flag != null)
    {
      result = true;
    }

    return result;
  }

  /**
   * Return the suspended state if one is found on the session.
   *
   * @return the suspended state or null if there isn't one
   */
  private SuspendedState getSuspendedState()
  {
    SuspendedState suspend = null;
    Map requestParams = JsfInterface.getInstance().getRequestParameterMap();
    // If the authenticate request param is set then we don't allow 
    // resuming navigation.
    String login = (String) requestParams.get("_adf.authenticate");
    // A request carrying "_adf.authenticate" never resumes a suspended navigation.
    if (login != null)
    {
      return suspend;   
    }
    Map sessionMap = JsfInterface.getInstance().getSessionMap();

    suspend =
        (SuspendedState) sessionMap.get("oracle.adf.controller.suspendedState");

    return suspend;
  }

  /**
   * Check whether state synchronization Part 1 has been completed for
   * this request. The flag is stored in the RequestState.
   *
   * @param adfcContext the current context object for this request.
   *
   * @return true if work has been completed
   *
   * @see #synchronizeStatePart1
   */
  public boolean isStateSynchronizedPart1(AdfcContext adfcContext)
  {
    return adfcContext.getRequestState().isStateSynchronizedPart1();
  }

  /**
   * Check whether state synchronization Part 2 has been completed for
   * this request. The flag is stored in the RequestState.
   *
   * @param adfcContext the current context object for this request.
   *
   * @return true if work has been completed
   *
   * @see #synchronizeStatePart2
   */
  public boolean isStateSynchronizedPart2(AdfcContext adfcContext)
  {
    return adfcContext.getRequestState().isStateSynchronizedPart2();
  }

  /**
   * Check whether the top page flow stack entry of the current view port
   * is an ADF PageFlow.
   */
  public boolean inAdfPageFlow(AdfcContext adfcContext)
  {
    return adfcContext.getCurrentViewPort().getPageFlowStack().peek().isAdfPageFlow();
  }

  /**
   * Look up the ViewPort Context with the given viewPortId.
   *
   * @param viewPortId the viewPortId.
   * @return the view port.
   */
  public ViewPortContextImpl getViewPort(String viewPortId)
  {
    ViewPortContextImpl viewPort = null;

    if (viewPortId != null)
    {
      viewPort = mAllViewPorts.get(viewPortId);
    }

    // A null id and an unknown id both return null and log the same warning.
    if (viewPort == null)
    {
      LOG.warning("CANNOT_FIND_VIEWPORT", viewPortId);
    }

    return viewPort;
  }

  /**
   * Look up the ViewPortContext by the ClientId attribute of the associated
   * taskflow tag.
   * @param clientId the clientId attribute
   * @return the associated ViewPortContext.
   */
  public ViewPortContextFwk getViewPortByClientId(String clientId)
  {
    return getViewPortByClientId(AdfcContext.getCurrentInstance(), clientId);
  }

  /**
   * Look up the ViewPortContext by the ClientId attribute of the associated
   * taskflow tag.
   *
   * @param adfcContext the associated ADFcontext.
   * @param clientId the clientId property associated with the task flow tag
   * @return the associated ViewPortContext.
   */
  public ViewPortContextFwk getViewPortByClientId(AdfcContext adfcContext,
                                                       String clientId)
  {
    // Client ids are only searched under the current root view port. The same client id may exist
    // under another root view port.
    return adfcContext.getCurrentRootViewPort().getChildViewPortByClientId(clientId);
  }

  /**
   * Get the StateManager object for this ControllerState.
   *
   * @return the StateManager object for this ControllerState
   */
  StateManager getStateManager()
  {
    return mStateManager;
  }

  /**
   * Look up the specified viewport and set that as the current view port.
   *
   * @param adfcContext the adfcontext for this request
   * @param viewPortId the viewPortId
   *
   * @return the view port.
   */
  public ViewPortContextImpl setCurrentViewPort(AdfcContext adfcContext,
                                                String viewPortId)
  {
    ViewPortContextImpl viewPort = mAllViewPorts.get(viewPortId);

    if (viewPort == null)
    {
      throw new InvalidViewPortIdException(viewPortId);
    }

    RequestState reqState = adfcContext.getRequestState();
    // The current root view port is always set together with the view port, so the two never point
    // into different hierarchies.
    reqState.setCurrentViewPortContext(adfcContext, viewPort);

    // maintain the RequestState root vport Ref. in parallel with the vport
    reqState.setCurrentRootViewPortContext(viewPort.getRootViewPortImpl());

    return viewPort;
  }

  /**
   * Clear the current viewport.
   * 
   * @param adfcContext the adfcontext for this request
   */
  public void clearCurrentViewPort(AdfcContext adfcContext)
  {
    RequestState reqState = adfcContext.getRequestState();
    reqState.setCurrentViewPortContext(adfcContext, 
                                       (ViewPortContextImpl)null);   
  }
  
  /**
   * Create a child view port with the given clientId. The taskFlowId will be
   * invoked in the newly-created view port. The clientId must be unique, or
   * an exception will be thrown.
   *
   * @param clientId a unique ID for this child viewport. This should reflect
   * the name/identifier of the task flow tag which triggered the creation of
   * this viewport.
   * @param taskFlowId the first Task flow invoked in the new ViewPort.
   * @param inParams the input parameters to be passed to the new task flow
   *
   * @return the new ViewPort
   *
   * @throws ControllerException if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  @Deprecated 
  public ViewPortContextImpl createChildViewPort(String clientId,
                                                 TaskFlowId taskFlowId,
                                                 Map<String, Object> inParams)
  {
     return createChildViewPort(clientId, taskFlowId, inParams, null);
  }     

  /**
   * Create a child view port with the given clientId. The taskFlowId will be
   * invoked in the newly-created view port. The clientId must be unique, or
   * an exception will be thrown.
   *
   * @param clientId a unique ID for this child viewport. This should reflect
   * the name/identifier of the task flow tag which triggered the creation of
   * this viewport.
   * @param taskFlowId the first Task flow invoked in the new ViewPort.
   * @param inParams the input parameters to be passed to the new task flow
   * @param rd A ViewPortRegionData instance that will be updated with the
   *        ChildViewPort id.
   *
   * @return the new ViewPort
   *
   * @throws ControllerException if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  public ViewPortContextImpl createChildViewPort(String clientId,
                                                 TaskFlowId taskFlowId,
                                                 Map<String, Object> inParams,
                                                 ViewPortRegionData rd)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.VIEWPORT_CREATE);
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    try
    {
      timer.start();

      if (LOG.isFine())
      {
        String msg = java.lang.String.format("ADFc: attempting to create child view port, taskFlowId=%s, clientId=%s.",
                                             taskFlowId,
                                             clientId);
        LOG.fine(msg);
      }

      if (taskFlowId == null)
      {
        throw new AdfcIllegalArgumentException(ExceptionKey.TASKFLOW_ID_NULL);
      }

      // A child view port needs an existing root view port to hang under.
      if (mActiveRootViewPorts.isEmpty())
      {
        throw new IllegalViewPortStateException(ExceptionKey.VIEWPORT_CANNOT_CREATE);
      }

      // Find the parent of the new view port - assuming it is the current one
      ViewPortContextImpl parentViewPort = adfcContext.getCurrentViewPort();

      // attempting to reuse an existing ID is not allowed
      if (getViewPortByClientId(clientId) != null)
      {
        throw new AdfcIllegalStateException(ExceptionKey.CLIENT_ID_ALREADY_IN_USE,
                                            null,
                                            new Object[] {clientId});
      }

      ChildViewPortContextImpl child =
        new ChildViewPortContextImpl(adfcContext,
                                     parentViewPort,
                                     mTokenGenerator,
                                     clientId);

      String viewPortId = child.getViewPortId();
      // The child is registered before its task flow is invoked. If the invocation fails,
      // releaseViewPort(viewPortId) can still find it by id.
      mAllViewPorts.put(viewPortId, child);
      if (rd != null)
      {
        rd.setViewPortId(viewPortId);
      }

      if (LOG.isFine())
      {
        String msg = java.lang.String.format("ADFc: child view port created, viewPortId=%s.",
                                             viewPortId);
        LOG.fine(msg);
      }
      // We will catch runtime exceptions and release the vport before bubbling
      // up. In the case where no exception is thrown, the new vport will
      // be current on return.
      try
      {
        // just need the DCFrame from the parent's top PFSE
        DCFrame parentDcFrame = parentViewPort.getPageFlowStack().peek().getDCFrame();

        // Make sure the new vport is in effect..
        setCurrentViewPort(adfcContext, viewPortId);
        // rd records that the new view port was made current. A failure after this point leaves
        // that flag set even though the catch block restores the parent.
        if (rd != null)
        {
          rd.setViewPortMadeCurrent(true);
        }
          
        if (LOG.isFine())
        {
          LOG.fine("ADFc: executing task flow within new child view port.");
        }

        child.invokeTaskFlow(adfcContext, taskFlowId, inParams, parentDcFrame);
      }
      catch (RuntimeException ex)
      {
        // release the view port.
        releaseViewPort(viewPortId);
        // Set the current viewport back to the parent.
        setCurrentViewPort(adfcContext, parentViewPort.getViewPortId());
        if (LOG.isFine())
        {
          LOG.fine("ADFc: child view port create failed: " + ex.getMessage());
        }
        // The failed child is released and the parent made current again before the exception is
        // rethrown. The timer is stopped only on success but is always cleaned up.
        throw ex;
      }

      if (LOG.isFine())
      {
        LOG.fine("ADFc: child view port create completed successfully.");
      }

      timer.stop();

      return child;
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Queue a view port for release. Entries are released when the release
   * queue is processed.
   * @param viewPort the ViewPortContext to add to the release queue.
   */
  public void queueViewPortRelease(ViewPortContextImpl viewPort)
  {
    if (viewPort != null)
    {
      if (LOG.isFine() )
      {
        if (viewPort.isQueuedForRelease())
        {
          LOG.fine("ADFc: queueViewPortRelease(): viewPort already queued for release, viewPortId=" +
                    viewPort.getViewPortId());
        }

        if (viewPort.isReleased())
        {
          LOG.fine("ADFc: queueViewPortRelease(): viewPort is already released, viewPortId=" +
                    viewPort.getViewPortId());
        }
      }

      // A view port is queued at most once, keyed by its id, and never once it has been released.
      // The queued flag is set after the put.
      if (!viewPort.isReleased() &&
          !viewPort.isQueuedForRelease())
      {
        mViewPortReleaseCQueue.put(viewPort.getViewPortId(), viewPort);
        // Mark the view port as queued.
        viewPort.setQueuedForRelease(true);
      }
    }
  }

  /**
   * Used to put the controller state in the state that is needed
   * when it is unbound from the servlet session.
   */
  public void releaseForUnbind()
  {
    mReleased = true;
  }

  /**
   *  Release the viewport identified by the viewPortId. If no view port
   *  exists with the given id, the call is a no-op. The viewport will be
   *  released immediately.
   *
   *  @param viewPortId the id of the view port to release.
   *
   *  @throws ControllerException if the method encounters unexpected
   *  circumstances which are likely a bug in the ADFc implementation.
   */
  public void releaseViewPort(String viewPortId)
  {
    releaseViewPort(AdfcContext.getCurrentInstance(), viewPortId);
  }

  /**
   *  Release the viewport identified by the viewPortId. If no view port
   *  exists with the given id, the call is a no-op. The viewport will be
   *  released immediately.
   *
   *  @param adfcContext the adfContext object for this request.
   *  @param viewPortId the id of the view port to release.
   *
   *  @throws ControllerException if the method encounters unexpected
   *  circumstances which are likely a bug in the ADFc implementation.
   */
  public void releaseViewPort(AdfcContext adfcContext, String viewPortId)
  {
    ViewPortContextImpl viewPort = getViewPort(viewPortId);

    if (viewPort != null)
    {
      releaseViewPort(adfcContext, viewPort);
    }
  }

  /**
   * Do the actual work of releasing the specified view port.
   *
   * @param adfcContext the ADFc context object for this request.
   * @param viewPort the viewport to release.
   *
   * @throws ControllerException if the method encounters unexpected
   * circumstances which are likely a bug in the ADFc implementation.
   */
  private void releaseViewPort(AdfcContext adfcContext,
                               ViewPortContextImpl viewPort)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.VIEWPORT_RELEASE);
    try
    {
      timer.start();

      String viewPortId = viewPort.getViewPortId();

      if (LOG.isFine())
      {
        ViewPortContextFwk parent = viewPort.getParentViewPort();
        String parentId = (parent != null) ? parent.getViewPortId() : "<none>";
        String clientId = (viewPort.getClientId() != null) ? viewPort.getClientId() : "<none>";

        String msg = java.lang.String.format("ADFc: releasing view port, viewPortId=%s, parentViewPortId=%s, clientId=%s.",
                                             (viewPortId  != null)? viewPortId  : "<null>",
                                             (parentId    != null)? parentId    : "<null>",
                                             clientId);
        LOG.fine(msg);
      }

      // determine what the new current root viewport
      // and viewport should be.
      ViewPortContextImpl currentViewPort = adfcContext.getCurrentViewPort();
      ViewPortContextImpl newViewPort = currentViewPort;

      RootViewPortContextImpl currentRootViewPort =
        adfcContext.getCurrentRootViewPort();
      RootViewPortContextImpl newRootViewPort = currentRootViewPort;
      // The view port that becomes current after the release is worked out before releasing.
      // Releasing the current root view port leaves nothing current. Releasing the current child
      // moves to its parent. Releasing any other view port keeps the current one.
      if (currentRootViewPort == null)
      {
        // No current root view port - just reset both to null
        newViewPort = null;
        newRootViewPort = null;
      }
      else if (viewPortId.equals(currentRootViewPort.getViewPortId()))
      {
        // found the current rvp - reset both to null
        newViewPort = null;
        newRootViewPort = null;
      }
      else if (viewPortId.equals(currentViewPort.getViewPortId()))
      {
        // current vport being released - but this isn't the rvp, so 
        // stay in same rvp
        String parentId = viewPort.getParentViewPort().getViewPortId();
        newViewPort = getViewPort(parentId);
      }

      // Do the release inside of a try/finally block so that our state
      // is still updated properly if the release fails.
      try
      {
        // The view port being released is made current so that its release runs in its own scopes
        // and frames.
        setCurrentViewPort(adfcContext, viewPort.getViewPortId());
        viewPort.makeCurrent(adfcContext);
  
        viewPort.release(adfcContext);
      }
      finally
      {
        // NOW update the state to indicate that the viewport is released
        RequestState requestState = adfcContext.getRequestState();
        // This runs in finally, so the request state is restored and the view port is removed from
        // every map even when release() throws.
        requestState.setCurrentRootViewPortContext(newRootViewPort);
        requestState.setCurrentViewPortContext(adfcContext, newViewPort);
        if (newViewPort != null)
        {
          newViewPort.makeCurrent(adfcContext);
        }

        // remove it from our maps.
        mAllViewPorts.remove(viewPortId);
        // Removing a root view port from the LRU map here does not count as an eviction, so it is
        // not queued for release a second time.
        mActiveRootViewPorts.remove(viewPortId);

        // if this is a window viewport, remove it from the window-id map
        if ( viewPort.isWindowViewPort() )
        {
          String winId = viewPort.getWindowId();
          if ( winId != null )
          {
            mWindowIdMap.remove(winId);
          }
        }

        // remove the viewport from its parent's child view ports.
        ViewPortContextFwk parent = viewPort.getParentViewPort();
        if (parent != null)
        {
          ViewPortContextImpl parentImpl = getViewPort(parent.getViewPortId());
          parentImpl.removeChildViewPort(viewPort);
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
   * Returns the entire map of active root view ports.
   */
  public Map<String, RootViewPortContextImpl> getRootViewPorts()
  {
    return mActiveRootViewPorts;
  }

  /**
   * Returns the number of active root view ports.
   */
  public int getRootViewPortCount()
  {
    return mActiveRootViewPorts.size();
  }

  /**
   * Returns the number of all view ports.
   */
  public int getAllViewPortCount()
  {
    return mAllViewPorts.size();
  }

  /**
   * Returns the current size of the viewport release queue.
   */
  public int getViewPortReleaseQueueSize()
  {
    return mViewPortReleaseCQueue.size();
  }

  /**
   * Return a Collection containing the view port context objects for the
   * view port with input view port ID and all of its child view ports, if any.
   *
   * @param viewPortId the ID of the view port context
   * @return a Collection of view port contexts
   */
  public Collection<ViewPortContextImpl> getViewPortHierarchy(String viewPortId)
  {
    // a collecting parameter
    Collection<ViewPortContextImpl> hColl = new HashSet<ViewPortContextImpl>();

    ViewPortContextImpl viewPort = mAllViewPorts.get(viewPortId);

    if (viewPort == null)
    {
      LOG.warning("CANNOT_FIND_VIEWPORT", viewPortId);
    }
    else
    {
      buildViewPortHierarchy(hColl, viewPort);
    }

    return hColl;
  }

  /**
   * Restore the controller state from the given savepoint.
   * @param adfcContext the current adfcontext
   * @param savePoint the savepoint
   */
  public void restoreControllerState(AdfcContext adfcContext, 
                                     SavePointImpl savePoint)
  {
    // First, deserialize the Root view port so that all of the impl objects
    // are created (view Scopes, PFScopes, Page Flow Stack Entries,
    //              view port, root view port, etc.
    RootViewPortSaveState saveState =
      RootViewPortSaveState.deserialize(savePoint.getControllerState());
    if (saveState == null)
    {
      // if the controller state has no root viewport, then 
      // we can't proceed.
      throw new IllegalViewPortStateException(
        ExceptionKey.VIEWPORT_NO_ROOT);
    }

    Map<String, Serializable> modelState = savePoint.getModelState();
    RootViewPortContextImpl oldRoot = saveState.getRootViewPort();


    // Create a new root viewport, register it and make it current,
    // then expose the scopes created above.
    RootViewPortContextImpl newRoot =
      new RootViewPortContextImpl(adfcContext, mTokenGenerator);

    // Maintain the window ID
    String windowId = adfcContext.getCurrentRootViewPort().getWindowId();
    // The window id is taken from the current root view port, so a current root view port must
    // exist when restoring.
    newRoot.setWindowId(windowId);

    String viewPortId = newRoot.getViewPortId();
    // The restored root view port goes into the LRU map. That put can evict the least recently
    // used root view port and queue it for release.
    mActiveRootViewPorts.put(viewPortId, newRoot);
    mAllViewPorts.put(viewPortId, newRoot);

    // Place the new root view port in the window ID map.
    mWindowIdMap.put(newRoot.getWindowId(), newRoot);

    StateInstance newStateInstance =
      newRoot.
      getPageFlowStack().
      peek().
      getPageFlowScopeStack().
      peek(adfcContext).getStateInstance();
    RequestState requestState = adfcContext.getRequestState();

    setRequestState(adfcContext, requestState, newStateInstance);

    // The saved scopes are registered before the view ports are rebuilt, so the restored stack
    // entries and view ports can find them.
    SessionBasedScopes sessionScopes = adfcContext.getSessionBasedScopes();
    for (ViewScope viewScope : saveState.getViewScopes())
    {
      sessionScopes.addScope(viewScope);
    }

    for (PageFlowScope pfScope : saveState.getPageFlowScopes())
    {
      sessionScopes.addScope(pfScope);
    }
    
    // now that we've seeded the map with the scopes from the saveState,
    // start reconstructing the viewports.
    restoreViewPort(adfcContext, newRoot, oldRoot, modelState, null);

    // Copy the binding state map from the old to the new root viewport.
    newRoot.setBindingStateMap(oldRoot.getBindingStateMap());
    
    // The savepoint id is recorded only when both the old and the new root view port have a
    // critical task flow stack entry.
    if (savePoint.isImplicit())
    {
      // store the implicit savepoint ID on the new root's
      // critical task flow stack entry.
      PageFlowStackEntry oldCriticalEntry = 
        oldRoot.getCriticalTaskFlowStackEntry();
      if (oldCriticalEntry != null)
      {
        PageFlowStackEntry newCriticalEntry =
          newRoot.getCriticalTaskFlowStackEntry();
        if (newCriticalEntry != null)
        {
          newCriticalEntry.setSavePointId(savePoint.getId());
        }
      }
    }
 
    // Restoring leaves the restored root view port current, whatever restoreViewPort made current
    // while recursing.
    setCurrentViewPort(adfcContext, newRoot.getViewPortId());
  }

  /**
   * Restore the non-DCFrame specific portions of the state.  This includes
   * the PageFlowStack, PageFlowScope contents, ViewScope contents and the 
   * copying of data from the old root viewport save state to the new one.
   * @param adfcContext the current adfContext
   * @param newViewPort this is the new vport that is being constructed over
   * the course of this method. As the stack entries are restored, this vport
   * is the one to which they are added.
   * @param oldViewPort this is old vport that is being replaced by the
   * restore action
   * @param modelState this is the modelState map extracted from the savepoint
   * @param pframe  This is the parent data control frame for the savepoint.
   */
  private void restoreViewPort(AdfcContext adfcContext,
                               ViewPortContextImpl newViewPort, 
                               ViewPortContextImpl oldViewPort,
                               Map<String,Serializable> modelState,
                               DCFrame pframe)
  {
    // register the new viewport and make it current
    mAllViewPorts.put(newViewPort.getViewPortId(), newViewPort);

    setCurrentViewPort(adfcContext, newViewPort.getViewPortId());

    DCFrame parentFrame = pframe;
    
    // walk the stack entries of the saved vport, and copying their
    // contents into the new viewport.
    PageFlowStack oldStack = oldViewPort.getPageFlowStack();
    PageFlowStack newStack = newViewPort.getPageFlowStack();
    // Entries that the new stack already has, such as the initial entry of a new root view port,
    // are reused by index. Missing ones are pushed with the old entry's task flow, call activity,
    // return URL and calling view.
    for (int i = 0; i < oldStack.size(); i++)
    {
      PageFlowStackEntry pfe = oldStack.getEntry(i);
      
      PageFlowStackEntry newPfe = null;
      
      // hook up the stack if it exists 
      if (i < newStack.size()) 
      {
        newPfe = newStack.getEntry(i);
      }
      else
      {
        // if not, create the new entry and address it.
        newViewPort.getPageFlowStack().push(adfcContext,
                                            pfe.getTaskFlowDefinitionId(),
                                            pfe.getTaskFlowCallActivityId(),
                                            pfe.getReturnUrl(),
                                            pfe.getCallingViewActivity());
        newPfe = newViewPort.getPageFlowStack().peek();

        // copy over the train model
        TrainModel trainModel = pfe.getTrainModel();
        if (trainModel != null)
        {
          newPfe.setTrainModel(trainModel);
        }
      }

      // Each entry's frame becomes the parent frame of the next one up. The last frame also
      // becomes the parent frame of the child view ports below.
      parentFrame = restorePageFlowStackEntry(adfcContext, pfe, newPfe, parentFrame, modelState);
    }

    // Copy over other miscellaneous fields
    newViewPort.setBookmarkRedirectOutstanding(oldViewPort.isBookmarkRedirectOutstanding());
    newViewPort.setDialogRequest(oldViewPort.getDialogRequest());
    newViewPort.setException(oldViewPort.getExceptionData());
    newViewPort.setFinalActivityId(oldViewPort.getFinalActivityId());
    newViewPort.setViewReachedInPageFlow(oldViewPort.isViewReachedInPageFlow());
    newViewPort.setViewActivityId(adfcContext, oldViewPort.getViewActivityId());
    // For a root view port, the last set view id replaces the view activity id copied just above.
    if (newViewPort.isRootViewPort())
    {
      // for a root viewport, use the last set view id of the old one
      newViewPort.setViewActivityId(adfcContext,
                                    ((RootViewPortContextImpl)oldViewPort).getLastSetViewId());
    }

    // For the viewport, need to move the view scope...
    SessionBasedScopes scopes = adfcContext.getSessionBasedScopes();
    SessionBasedScopeMap oldScope = scopes.getScope(oldViewPort.getViewScopeKey());
    SessionBasedScopeMap newScope = newViewPort.getViewScope(adfcContext);
    // The old view scope's contents are moved into the new view scope, and the old scope is always
    // removed.
    if (oldScope != null)
    {
      // if the new scope exists, then copy the contents to the new
      // scope before discarding it
      if (newScope != null)
      {
         newScope.putAll(oldScope.getScopeMap());
      }
      scopes.removeScope(oldScope);
    }
    if (!newViewPort.isWindowViewPort() && newViewPort.getClientId() != null) 
    {
      // restore any possible tf binding change
      DCTaskFlowBinding.restoreViewPort(newViewPort);
    }
    // now walk each child viewport and duplicate the chain for it
    Map<String, ViewPortContextImpl> oldKids =
        oldViewPort.getChildViewPorts();
    for (ViewPortContextImpl oldKid : oldKids.values())
    {
      // Single view dialog view ports are not recreated. Only their view scope is removed, so an
      // open dialog of that kind does not survive a restore.
      if (oldKid instanceof SingleViewDialogViewPortImpl == false)
      {
        ChildViewPortContextImpl newKid =
          new ChildViewPortContextImpl(adfcContext, newViewPort,
                                       mTokenGenerator,
                                       oldKid.getClientId());

        restoreViewPort(adfcContext, newKid, oldKid, modelState, parentFrame);      
      } else {
        // drop the dialog viewport - only remove its view scope.
        scopes.removeScope(oldKid.getViewScope(adfcContext));
      }
    }
  }

  /**
   * Restore the contents of the current PageFlowStackEntry from the old stack.
   * This method also takes a parent DCFrame as input - the 
   * restored frame should be linked up to that parent, and then the new
   * frame is returned from this method for the next entry down to use as 
   * its parent.
   * @param adfcContext the current ADFContext
   * @param pfe the pageflowstackentry from the old state
   * @param newPfe the pageflowstackentry from the new state that should
   * contain the old state
   * @param parentFrame the parent level dcframe
   * @param modelState the map that the restored frame can grab its state
   * from.
   * @return the new dcframe that should be used for the next PFSE
   * when this routine is called
   */
  private DCFrame restorePageFlowStackEntry(AdfcContext adfcContext,
                                            PageFlowStackEntry pfe, 
                                            PageFlowStackEntry newPfe,
                                            DCFrame parentFrame,
                                            Map<String,Serializable> modelState)
  {
    // If there was a DCFrame in the stack entry, recreate it and restore
    // its snapshot
    String oldId = pfe.getInstanceToken();    
    // The model state is keyed by the old entry's instance token, while the recreated frame is
    // named by the new entry's token.
    Serializable handle = modelState.get(oldId);    
    DCFrame newParentFrame = parentFrame;
    
    // An entry that did not create its own frame shares its parent's frame, and that frame stays
    // the parent for the next entry.
    if (pfe.isDCFrameCreated()) 
    {
      DCFrame frame = AdfmInterface
        .getInstance()
          .createDCFrame(adfcContext, newPfe.getInstanceToken(), 
                         parentFrame, pfe.getTaskFlowDefinitionId());
      frame.restoreSnapshot(handle);
      newPfe.setDCFrame(frame);
      newPfe.setDCFrameCreated(true);
      newParentFrame = frame;
    } 
    else
    {
      // the parent is ours as well...
      newPfe.setDCFrame(parentFrame);
    }

    // copy over the miscellaneous properties from the old entry
    // to the new one
    newPfe.setSavePointId(pfe.getSavePointId());
    newPfe.setOutcome(pfe.getOutcome());
    newPfe.setReentryAllowed(pfe.isReentryAllowed());
    newPfe.setSavepoint(pfe.getSavepoint());
    newPfe.setTaskFlowStatus(pfe.getTaskFlowStatus());
    newPfe.setTransactionStarted(pfe.isTransactionStarted());
    newPfe.setViewReached(pfe.isViewReached());

    
    // and now, copy the PageFlowScopes if there are any
    PageFlowScopeStack newScopeStack = newPfe.getPageFlowScopeStack();
    PageFlowScopeStack oldScopeStack = pfe.getPageFlowScopeStack();

    Iterator<PageFlowScope> pfsit = oldScopeStack.getReverseIterator(adfcContext);
    // The first old scope is copied into the scope the new entry already has, if it has one. Every
    // later old scope is copied into a newly pushed scope.
    boolean firstEntry = newScopeStack.getIterator(adfcContext).hasNext();
    while (pfsit.hasNext()) 
    {
      PageFlowScope oldScope = pfsit.next();
      PageFlowScope newScope = null;

      if (firstEntry) {
        newScope = newScopeStack.peek(adfcContext);
        firstEntry = false;
      } else {
        newScope = newScopeStack.push(adfcContext, false);
      }
           
      newScope.putAll(oldScope);
    }

    // if the task flow has a savepoint finalizer defined, invoke it
    invokeSavePointFinalizer(pfe.getTaskFlowDefinitionId());
    
    return newParentFrame;
  }
  
  /**
   * Invokes the SavePoint restore finalizer of the task flow, if any.
   */
  private void invokeSavePointFinalizer(TaskFlowId id)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_FINALIZER);
    if (id != null)
    {
      //
      // Invoke save point finalizer if it is present.
      //
      MetadataService service = MetadataService.getInstance();      
      TaskFlowDefinition taskFlowDef =
      service.getTaskFlowDefinition(id);
      if (taskFlowDef != null)
      {
        String finalizer = taskFlowDef.getSavePointRestoreFinalizer();
        if (finalizer != null)
        {
          String msg = null;

          // The description is only built at FINEST level. Otherwise a null message is passed.
          if (LOG.isFinest())
          {
            StringBuilder sb = new StringBuilder("save point finalizer");
            sb.append(" in task flow with ID = ");
            sb.append(taskFlowDef.getIdAttribute());
            sb.append(" defined in ");
            sb.append(taskFlowDef.getParsingContext().getDocumentName());

            msg = sb.toString();
          }

          ELInterface.getInstance().invokeMethod(finalizer,
                                                      null,
                                                      null,
                                                      msg,
                                                      timer);
        }
        
      }
    }
  }

  
  /**
   * Called to generate a new unique token. This token can be used for any
   * instance data within the application session that must be uniquely
   * identified.
   * @return the next string token generated by the controller.
   */
  public String newIdToken()
  {
    return mTokenGenerator.getNext();
  }

  /**
   * Set the last view Id submitted during this request. If the view Id
   * maps to a valid view activity, also set the submitted activity Id and
   * deliver the navigation events of the current view port.
   * @param adfcContext the current adfcontext object
   * @param viewId the view's viewId.
   */
  public void setSubmittedViewId(AdfcContext adfcContext, String viewId)
  {
    RequestState requestState = adfcContext.getRequestState();
    requestState.setSubmittedViewId(viewId);

    // If the viewId is not found in the metadata then we assume
    // that this viewId is not a controller activity and we don't
    // set the final activity id.  This way the final activity id
    // will be null and the navigation handler will handle this case.

    ActivityId id = ViewIdUtils.viewIdToActivityId(adfcContext.getCurrentTaskFlowId(),
                                                    viewId);
    // Only a view id that maps to a valid view activity updates the submitted activity. Other view
    // ids are left for the navigation handler.
    if (id != null && ViewIdUtils.isValidViewActivity(id))
    {
      requestState.setSubmittedActivityId(id);

      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      // set the final activity on root and dialog viewports.
      if (viewPort.isRootViewPort() || viewPort.isDialogViewPort()) 
      {
        // The final activity is set only on root and dialog view ports, while navigation events
        // are delivered on any current view port. A current view port must exist whenever the view
        // id is valid.
        viewPort.setFinalActivityId(id);

        viewPort.setSubmittedActivityViewId(adfcContext, id);
      }

      // Deliver navigation events.
      viewPort.deliverNavigationEvents(adfcContext);
    }
  }
  /**
   * Check if this window Id has been closed.
   * @param windowId the window ID to check
   * @return true if the window was already closed and false if it was not
   */
  public final boolean isWindowClosed(String windowId)
  {
    return mClosedWindows.containsKey(windowId);
  }

  /**
   * Track window close requests. When a window close occurs, the window
   * is remembered as closed and its view port is queued for release.
   * @param adfcContext the current adfcontext
   * @param windowId the windowId being closed
   */
  public void windowClosed(AdfcContext adfcContext, String windowId)
  {
    // Add this window id to our map of closed windows, with a timestamp.
    mClosedWindows.put(windowId, new Date());
    // The closed time is recorded before the lookup, so the window counts as closed even if no
    // view port is found for it.
    WindowViewPortContextImpl viewPort = mWindowIdMap.get(windowId);
    if (viewPort != null)
    {
      boolean enableImplicitSavePoints = SavePointUtil.areImplicitSavePointsEnabled();
      if (enableImplicitSavePoints && viewPort instanceof RootViewPortContextImpl)
      {
        // create an implicit savepoint for a root viewport that is not
        // a dialog and has a critical task flow
        RootViewPortContextImpl root = (RootViewPortContextImpl)viewPort;
        PageFlowStackEntry criticalEntry = 
          root.getCriticalTaskFlowStackEntry();
        // An implicit savepoint is made only for a root view port that has a critical entry and is
        // not a dialog.
        if (criticalEntry != null && root.getDialogParentViewPortId() == null)
        {
          SavePointManagerImpl mgr = getSavePointManager();
          mgr.createSavePoint(adfcContext, null, null, root, criticalEntry, null);
        }
      }

      java.lang.String dialogParentId = viewPort.getDialogParentViewPortId();
      if ( dialogParentId != null )
      {
        // A dialog window from this RVP has been closed.
        ViewPortContextImpl parentViewPort = getViewPort(dialogParentId);
        if ( parentViewPort != null )
        {
          RootViewPortContextImpl parentRoot = parentViewPort.getRootViewPortImpl();
          PageFlowStackEntry criticalEntry = 
            parentRoot.getCriticalTaskFlowStackEntry();
          // The parent's in-memory savepoint is kept only when implicit savepoints are enabled and
          // the parent has a critical entry. valueUnbound may need it later; in every other case
          // it is released now.
          if (!enableImplicitSavePoints || criticalEntry==null)
          {
            parentRoot.releaseInMemorySavePoint();
          }
        }
      }

      // If this viewport has a remote task flow call outstanding, we need
      // to leave the viewport in memory, so that the return call can
      // still work properly. If there is no outstanding call, we can safely
      // release the viewport.
      if (!viewPort.isRemoteTaskFlowCallOutstanding())
      {
        if (LOG.isFine())
        {
          String msg = java.lang.String.format("ADFc: queuing view port %s for release due to window close, windowId=%s.",
                                               viewPort.getViewPortId(),
                                               windowId);
          LOG.fine(msg);
        }
        // The view port is only queued. The release happens the next time
        // processViewPortReleaseQueue runs.
        queueViewPortRelease(viewPort);
  
        // clear the window state instance
        mStateManager.clearWindowStateInstance(windowId);
      }
    }
    else if (LOG.isFine())
    {
      String msg = java.lang.String.format("ADFc: no view port found for windowId %s.",
                                           windowId);
      LOG.fine(msg);
    }
  }

  
  /**
   * Logs that the ControllerState has been bound to a session.
   */
  public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent)
  {
    if (!mIgnoreSessionBindingEvents && LOG.isFine())
    {
      LOG.fine("ADFc: ControllerState bound to the session, session identifier = [" +
                mTokenGenerator.getSessionIdentifier() + "]");
    }
  }

  /**
   * When the ControllerState is unbound from the session, in memory
   * savepoints are stored, @PreDestroy methods of session attributes
   * are run and the state is marked as released.
   */
  public void valueUnbound(HttpSessionBindingEvent bindingEvent)
  {
    // Only handle the event for the controller state entry in the session.
    HttpSession session = bindingEvent.getSession();

    // The event is handled only for this attribute name and only when binding events are not being
    // ignored. This keeps the re-puts from doPoke from releasing the state.
    if (!mIgnoreSessionBindingEvents &&
        bindingEvent.getName().equals("oracle.adf.controller.controllerState"))
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: ControllerState unbound from the session, session identifier = [" +
                  mTokenGenerator.getSessionIdentifier() + "]");

        if (LOG.isFinest())
        {
          String newLine = System.getProperty("line.separator");
          String callStack = Utils.getCallStack();
          String msg = "ADFc: call stack at time of session unbind notification:" +
                        newLine + callStack;
          LOG.finest(msg);
        }
      }
      JsfInterface jsf = JsfInterface.getInstance();
      
      // We create a JSF external context that uses the session
      // passed in by the listener.
      ExternalContext ec = new SessionInvalidateExternalContext(session);
      
      // The unbind callback can run outside any JSF request, for example on session timeout. A
      // session-backed ExternalContext is attached for the duration and removed in the finally
      // below, so no thread is left holding it.
      jsf.attachExternalContextToThread(ec);

      boolean enableImplicitSavePoints = 
        SavePointUtil.areImplicitSavePointsEnabled();
      // Order of unbind work: store implicit savepoints first, while the root view ports are still
      // usable, then run @PreDestroy methods, and mark the state released last. finalizeRequest
      // checks mReleased and skips the HA poke afterwards.
      try 
      {
        // during the unbind, scan for any in memory savepoints
        // and store them off.
        if (enableImplicitSavePoints) 
        {
          ServletContext servletContext = session.getServletContext();
          // The ADFContext is only created here if the thread has none. The finally below removes
          // it only in that case, so a caller's own context is left in place.
          boolean adfContextSet = ServletADFContext.initThreadContextIfNeeded(servletContext);
          try
          {
            // mActiveRootViewPorts is a Collections.synchronizedMap. Iterating its values view
            // requires holding the map's own monitor, or a concurrent eviction or release can
            // break the iteration.
            Collection<RootViewPortContextImpl> rootViewPorts = 
              mActiveRootViewPorts.values();
            // prevent manipulation of the set of root view ports while
            // iterating.
            synchronized (mActiveRootViewPorts)
            {
              for (RootViewPortContextImpl rootViewPort : rootViewPorts)
              {
                PageFlowStackEntry criticalEntry =
                rootViewPort.getCriticalTaskFlowStackEntry();
                if (criticalEntry != null)
                {
                  try
                  {
                    SavePointImpl savePoint = 
                      rootViewPort.getDialogParentInMemorySavePoint(this);
                    if (savePoint != null)
                    {
                      SavePointManagerImpl mgr = getSavePointManager();
                      savePoint.setImplicit(true);
                      mgr.storeSavePoint(null, savePoint, criticalEntry, null);
                    } 
                    else if (LOG.isFine())
                    {
                      LOG.fine("ADFc: The ADF Controller is unable to find in memory savepoint created before dialog window was shown.");
                    }
                  }
                  catch (SavePointException sex)
                  {
                    // log the error and continue
                    LOG.severe(sex);
                  }
                }
              }
            }
          }
          finally 
          {
            if (adfContextSet)
            {
              ADFContext.findCurrent().removeAsCurrent();
            }
          }
        }

        // Run the @PreDestroy code of the session attributes.
        Object cache = null;
        try
        {
          cache = session.getAttribute("oracle.adf.controller.managedBeanPreDestroy");
        }
        catch (IllegalStateException ise)
        {
          // Some containers (Tomcat) invalidate a session before they unbind its attributes,
          // which then can no longer be read.
          LOG.fine("ADFc: session attributes cannot be read; @PreDestroy methods are not run.");
        }
        if (cache != null && cache instanceof PreDestroyCache)
        {
          Enumeration attributes = session.getAttributeNames();
          while (attributes.hasMoreElements())
          {
            String name = (String)attributes.nextElement();
            AnnotationUtils.runPreDestroyIfSpecified(session.getAttribute(name), name, (PreDestroyCache) cache);
          }
        }
        
        // and, now the general release action we need to perform
        releaseForUnbind();
      } 
      finally 
      {
        jsf.removeExternalContextFromThread();
      }
    }

  }

  /**
   * Called when a root viewport is evicted from the LRU map; queues the
   * viewport for release.
   * 
   * @param rootViewPort the viewport that has expired.
   */
  private void viewPortExpired(RootViewPortContextImpl rootViewPort)
  {
    if (rootViewPort == null)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: Attempting to expire null viewport");
      }

      return;
    }
    else if (LOG.isFine())
    {
      LOG.fine(java.lang.String.format(
                  "ADFc: Viewport '%s' has expired.  Releasing it.",
                  rootViewPort.getViewPortId()));
    }

    // The window id is read before queueing, because the release can run in another thread.
    String winId = rootViewPort.getWindowId();
    queueViewPortRelease(rootViewPort);
    
    // clear the window state instance
    mStateManager.clearWindowStateInstance(winId);
  }

  /**
   * Allows the session binding events to be ignored temporarily.
   */
  @Override
  public void ignoreBindingEvents(boolean ignore)
  {
    mIgnoreSessionBindingEvents = ignore;
  }

  /**
   * Put the replicated session objects back into the session map to
   * trigger session replication. This method is only called if config
   * property adf-scope-ha-support=true.
   * @param adfcContext the adfcontext to poke
   * @param extContext ExternalContext object
   */
  private void pokeSessionObjects(AdfcContext adfcContext, 
                                  ExternalContext extContext)
  {
    Map<String, Object> sessionMap = extContext.getSessionMap();
    Object controllerState = 
      sessionMap.get("oracle.adf.controller.controllerState");
    // The ControllerState stored in the session is used as the lock, so two requests of one
    // session do not re-put the objects at the same time.
    if (controllerState == null) 
    {
      // the controller state may have been removed from the map
      doPoke(adfcContext, sessionMap);
    } 
    else 
    {
      // synchronize on the controller state stored in the session
      synchronized (controllerState) 
      {
        doPoke(adfcContext, sessionMap);
      }
    }
  }

  /**
   * Put the session objects back into the session map, ignoring session
   * attribute binding events while they are put.
   * @param sessionMap the session map to access
   */
  private static void doPoke(AdfcContext adfcContext,
                             Map<String, Object> sessionMap)
  {
    // Put each dirty object back into the session. The dirty flag is
    // always reset after processing each object.
    for (String key : StateParams.getReplicatedSessionObjectKeys())
    {
      Object value = sessionMap.get(key);

      if (value != null)
      {
        ControllerSessionObject sessionObj = null;

        if (value instanceof ControllerSessionObject)
        {
          sessionObj = (ControllerSessionObject) value;
          // Only ControllerSessionObject values can be skipped as clean. Any other value under a
          // replicated key is re-put on every request.
          if (!sessionObj.isDirty())
          {
            // if the session object is not dirty, then skip
            continue;
          }
        }

        ControllerSessionBindingListener listener = null;

        try
        {
          if (value instanceof ControllerSessionBindingListener)
          {
            listener = (ControllerSessionBindingListener) value;
            // Putting the same object back into the session fires valueUnbound and then valueBound
            // on it. Without the ignore flag, ControllerState.valueUnbound would treat the re-put
            // as a real unbind: it would store savepoints, run @PreDestroy methods and mark the
            // state released.
            listener.ignoreBindingEvents(true);
          }        
          // The re-put of an unchanged object exists only so that the container replicates the
          // attribute. The value itself is not changed.
          sessionMap.put(key, value);
        }
        finally
        {
          if (listener != null)
          {
            listener.ignoreBindingEvents(false);
          }
          // Both the flag and the dirty state are reset in finally, so a failed put neither leaves
          // events suppressed nor makes the object be re-put on every later request.
          // ControllerState itself ignores the reset and always reports dirty.
          if (sessionObj != null)
          {
            sessionObj.resetDirtyState();
          }
        }
      }
    }

    // only poke the scopes if they are dirty.
    if (adfcContext.getRequestState().isScopesDirty()) 
    {
      SessionBasedScopes sessionScopes = null;
      Object value =
        sessionMap.get("oracle.adf.controller.sessionBasedScopes");
      
      try
      {
        // The session-based scopes are re-put only when this request marked them dirty, with
        // binding events suppressed for the same reason as above.
        if (value != null && value instanceof SessionBasedScopes)
        {
          sessionScopes = (SessionBasedScopes) value;
          sessionScopes.ignoreBindingEvents(true);        
          // set the session scopes back to the session map to trigger
          // replication
          sessionMap.put("oracle.adf.controller.sessionBasedScopes", value);
        }
      } 
      finally 
      {
        if (sessionScopes != null) 
        {
          sessionScopes.ignoreBindingEvents(false);
        }
      }
    }
  }

  /**
   * Release the viewports queued for release. Only one thread at a time
   * processes the queue.
   */
  public void processViewPortReleaseQueue(AdfcContext adfcContext)
  {
    // Only worry about acquiring the lock if the queue is non-empty.
    if (mViewPortReleaseCQueue.size() > 0)
    {
      // If the lock is held by another thread, that thread processes
      // the queue.
      if (mViewPortRelQueLock.tryLock())
      {
        // tryLock does not wait. If another thread holds the lock, it drains the queue, and this
        // request goes on without waiting.
        try
        {
          // keySet() of a ConcurrentHashMap can be iterated while other threads add entries. Those
          // entries may or may not be seen in this pass.
          Collection<String> viewPortIds = mViewPortReleaseCQueue.keySet();
          if (LOG.isFine())
          {
            StringBuilder builder = new StringBuilder("ADFc: processViewPortReleaseQueue:");
            for (String viewPortId : viewPortIds)
            {
              builder.append(" ").append(viewPortId);
            }
            String msg = builder.toString();
            LOG.fine(msg);
          }
          for (String viewPortId : viewPortIds)
          {
            ViewPortContextImpl viewPort =
              mViewPortReleaseCQueue.get(viewPortId);
            try
            {
              if (!viewPort.isReleased())
              {
                // A release that throws falls back to destroy(), so the view port does not stay
                // queued.
                try
                {
                  releaseViewPort(adfcContext, viewPort);
                } 
                catch (Exception e)
                {
                  if (LOG.isWarning())
                  {                  
                    LOG.log(ADFLogger.WARNING,
                            "RELEASE_VIEWPORT_ERROR",
                            new Object[] {viewPort.getViewPortId()},
                            e);
                  } 
                  // if the release fails, destroy the viewport.
                  viewPort.destroy(adfcContext);
                }
              }
              else if (LOG.isFine())
              {
                String msg = java.lang.String.format("ADFc: view port already released, viewPortId=%s.",
                                                     viewPortId);
                LOG.fine(msg);
              }
            } 
            finally 
            {
              // The id is removed in finally, so a view port that fails to release or destroy is
              // not retried on every later request.
              mViewPortReleaseCQueue.remove(viewPortId);
            }
          }
        } 
        finally 
        {
          mViewPortRelQueLock.unlock();
        }
      }
    }
  }

  /**
   * Queue a DCFrame for release to ADFm.
   * @param frameName the name of the frame to release
   */
  public void queueDCFrameRelease(String frameName)
  {
    if (LOG.isFine())
    {
      String msg = java.lang.String.format("ADFc: queuing DataControlFrame '%s' for release.", 
                                           frameName);
      LOG.fine(msg);
    }
    mDCFrameReleaseQueue.add(frameName);
  }

  /**
   * A zero-length array cannot be written to, so sharing it across instances does not leak state.
   * toArray() allocates a new array of the right size.
   */
  @CodeSharingSafe("MutableStaticField")
  private static final String[] EMPTY_STRING_ARRAY = new String[] {};
  /**
   * Process the release of all Data Control Frames back to ADFm.
   * Only one thread at a time processes the queue.
   * @param adfcContext the adfc context for the request
   */
  public void processDCFrameReleaseQueue(AdfcContext adfcContext)
  {
    if (mDCFrameReleaseQueue.size() > 0)
    {
      // Only try to process the queue if we can lock it...
      if (mDCFrameReleaseLock.tryLock())
      {
        if (LOG.isFine())
        {
          LOG.fine("ADFc: processing the DCFrame release queue, count=" +
                    mDCFrameReleaseQueue.size());
        }
        try
        {
          // Walk a copy of the queue...
          String[] frameNames = mDCFrameReleaseQueue.toArray(EMPTY_STRING_ARRAY);
          // The loop walks a copied array, so removing names from the Vector inside the loop is
          // allowed. If a release throws, its name is still removed, and the remaining names stay
          // queued for the next call.
          AdfmInterface adfm = AdfmInterface.getInstance();
          for (String frameName : frameNames)
          {
            try
            {
              adfm.releaseDCFrame(adfcContext, frameName);
            }
            finally
            {
              mDCFrameReleaseQueue.remove(frameName);
            }
          }
        }
        finally
        {
          mDCFrameReleaseLock.unlock();
        }
      }
    }
    else if (LOG.isFine())
    {
      LOG.fine("ADFc: DCFrame release queue is empty.");
    }
  }
  /**
   * Retrieve the TokenGenerator instance. The TokenGenerator is used to
   * generate unique names for various controller objects within the application
   * session.
   * @return the TokenGenerator for this ControllerState object.
   */
  public TokenGenerator getTokenGenerator()
  {
    return mTokenGenerator;
  }


  /**
   * The controller state always appears dirty.
   */
  public boolean isDirty()
  {
    // Always dirty means doPoke re-puts the ControllerState on every request while
    // adf-scope-ha-support is on.
    return true;
  }

  /**
   * The dirty state of the controller state cannot be reset.
   */
  public void resetDirtyState()
  {
  }

  /**
   * Return the serialization mode being used by the Controller.
   * @return the serialization mode
   */
  SerializationMode getSerializationMode()
  {
    return mSerializationMode;
  }


  /**
   * Helper method that does the work of building a Collection containing the
   * view port context objects for the view port with inputted view port id and
   * all of its child view ports, if any. This method is called recursively.
   *
   * @param coll accumulates the view port contexts
   * @param viewport the view port to include and check for child view ports
   */
  private void buildViewPortHierarchy(Collection<ViewPortContextImpl> coll,
                                      ViewPortContextImpl viewport)
  {
    // A view port is added before its children, and the set keeps each view port only once.
    coll.add(viewport);

    // Include all child view ports
    for (Map.Entry entry : viewport.getChildViewPorts().entrySet())
    {
      buildViewPortHierarchy(coll, (ViewPortContextImpl) entry.getValue());
    }
  }

  /**
   * Access the indicated root viewport in the LRU map so that it becomes
   * the most recently used.
   * @param viewPort the root viewport to touch
   */
  void touchRootViewPort(RootViewPortContextImpl viewPort)
  {
    // Don't affect anything while creating an incident dump
    if (AdfcContext.isCreatingIncidentDump())
    {
      return;
    }

    // Only the get() is needed: reading an entry moves it to the most recently used end of the LRU
    // map. During an incident dump the order is left alone.
    if (viewPort != null)
    {
      // Just access the viewPort to move it to the top of the LRUMap
      RootViewPortContextImpl throwaway = 
        mActiveRootViewPorts.get(viewPort.getViewPortId());

      if (throwaway != null)
      {
        if (LOG.isFinest())
        {
          LOG.finest(java.lang.String.format(
             "ADFc: Moved ViewPort '%s' to top of the LRU list", 
             throwaway.getViewPortId()));
        }
      }
    }
  }
  
  /**
   * Create a new root viewport and register it. If makeCurrent is true,
   * the new root viewport is made current and its state instance becomes
   * the window state instance.
   * NOTE: the state instance returned is hooked up to the viewportId from 
   * the returned root viewport.
   * @param adfcContext the current ADFcontext
   * @param makeCurrent true if the viewport should be made current
   * @return the current state instance from the root viewport
   */
  public StateInstance newRootViewPort(AdfcContext adfcContext,
                                       boolean makeCurrent)
  {
    TimedEvent event = LogUtils.createTimedEvent(
                          TimedEventKey.CREATE_ROOT_VIEWPORT, LOG);
    try
    {
      event.start();
      if (AdfcContext.isCreatingIncidentDump() && LOG.isFine())
      {
        LOG.fine("ADFc: Creating a new root view port while creating an incident dump.");
      }
      LOG.fine("INITIALIZED_ROOT_VIEWPORT");
      RootViewPortContextImpl rootViewPort =
        new RootViewPortContextImpl(adfcContext, mTokenGenerator);
      String viewPortId = rootViewPort.getViewPortId();
      // Putting a new root view port into the LRU map can evict the least recently used one. The
      // evicted view port is queued for release, not released at once.
      mActiveRootViewPorts.put(viewPortId, rootViewPort);
      mAllViewPorts.put(viewPortId, rootViewPort);
  
      // if we have a window ID, then add it to the map.
      String winId = rootViewPort.getWindowId();
      // Only a root view port with a window id is reachable by window id.
      if ( winId != null )
      {
        mWindowIdMap.put(winId, rootViewPort);
      }
  
      if (makeCurrent)
      {
        rootViewPort.makeCurrent(adfcContext);
      }
      PageFlowStack pfStack = rootViewPort.getPageFlowStack();
  
      PageFlowStackEntry topOfStack = pfStack.peek();
  
      PageFlowScopeStack pfScopeStack = topOfStack.getPageFlowScopeStack();
  
      PageFlowScope scope = pfScopeStack.peek(adfcContext);
  
      // For the newly created root view port, get the state instance from its
      // first page flow scope, which should be the top of the stack
      StateInstance state = scope.getStateInstance();
  
      // The new state instance becomes the window state instance only when the root view port was
      // made current.
      if (makeCurrent)
      {
        mStateManager.setWindowStateInstance(state.getInstanceId());
      }
  
      event.stop();
      return state;
    }
    finally
    {
      event.cleanup();
    }
  }

  /**
   * Create a new state instance for the given view port ID, PageFlowStackEntry
   * ID, and PageFlowScope ID. Add the state instance to the map of state
   * instances.
   *
   * @param currentViewPortId view port ID to use in state instance
   * @param pageFlowStackEntryId state instance ID of stack entry
   * @param pageFlowScopeId state instance ID of page flow scope
   * @return the state instance created
   */
  public StateInstance newStateInstance(String currentViewPortId,
                                        String pageFlowStackEntryId,
                                        String pageFlowScopeId)
  {
    StateInstanceImpl state = new StateInstanceImpl(currentViewPortId,
                                                    pageFlowStackEntryId,
                                                    pageFlowScopeId);

    if (LOG.isFine())
    {
      LOG.fine("ADFc: Created new StateInstance: id = " + state.getInstanceId());
    }
    if (LOG.isFinest())
    {
      LOG.finest(Utils.getCallStack());
    }
    // State instances stay reachable by id until removeStateInstance is called.
    // synchronizeStatePart1 treats a missing id as a released state.
    mStateInstanceMap.put(state.getInstanceId(), state);
    return state;
  }

  /**
   * Remove the given state instance from the map of state instances.
   * @param state the state instance to remove
   */
  public void removeStateInstance(StateInstance state)
  {
    mStateInstanceMap.remove(state.getInstanceId());
    if (LOG.isFine())
    {
      LOG.fine(
         java.lang.String.format("ADFc: state instance %s has been released.",
                                 state.getInstanceId()));
    }
    if (LOG.isFinest())
    {
      LOG.finest(Utils.getCallStack());
    }
  }

  /**
   * Return the savepoint manager for this ControllerState object.
   * @return the savepoint manager
   */
  public SavePointManagerImpl getSavePointManager()
  {
    if (mSavePointManager == null)
    {
       // The savepoint manager is transient, so after deserialization it is fetched again on first
       // use.
       mSavePointManager = SavePointManagerImpl.getInstance();
    }
    return mSavePointManager;
  }

  /**
   * Returns true if metadata changes should be detected. When the
   * DETECT_METADATA_CHANGES property is false, changes are detected only
   * on the request after the detect changes API was called.
   * @param flipDetectChangesOnLastRequestFlag if true, the request state's
   *                                 flag is cleared again after detection.
   * @return boolean         TRUE/FALSE
   */
  public boolean shouldDetectChanges(AdfcContext adfcContext, 
                                     boolean     flipDetectChangesOnLastRequestFlag)
  {
    Boolean detectMDSChanges =
      (Boolean) ControllerConfig.getProperty(ControllerProperty.DETECT_METADATA_CHANGES);

    // A missing DETECT_METADATA_CHANGES property counts as true, so changes are detected.
    if (detectMDSChanges == null || detectMDSChanges.booleanValue())
    {
      return true;
    }
    else
    {
      RequestState rs = adfcContext.getRequestState();
      if (rs.wasDetectChangesAPICalled())
      {
        // Example with detection off: on request N the API is called, this returns false and
        // remembers the call. On request N+1 it returns true and marks the request state. Later
        // calls in N+1 keep returning true until one passes
        // flipDetectChangesOnLastRequestFlag=true, which clears the mark.
        mDetectChangesCalledOnLastRequest = true;
        return false;
      }
      else if (mDetectChangesCalledOnLastRequest ||
               rs.wasDetectChangesAPICalledOnLastRequest())
      {
        mDetectChangesCalledOnLastRequest = false;
        rs.setDetectChangesAPICalledOnLastRequest(true);
        
        if (flipDetectChangesOnLastRequestFlag)
        {
          rs.setDetectChangesAPICalledOnLastRequest(false);
        }
        
        return true;
      }
    
      return false;
    }
  }

  /**
   * Return the Map of TaskFlowId to BindingPermission instances. The map
   * is created lazily.
   * @return the map to return
   */
  public Map<TaskFlowId, BindingPermission> getBindingPermissionMap()
  {
    if (mBindingPermissionMap == null)
    {
      mBindingPermissionMap =
        new ConcurrentHashMap<TaskFlowId, BindingPermission>(7, 0.75f, 2);
    }
    return mBindingPermissionMap;
  }

  /**
   * Return the next request number of this ControllerState.
   *
   * @return the request number
   */
  synchronized long getNextRequestNumber()
  {
    // Post-increment, so the first number handed out is 0. The method is synchronized because a
    // long increment is not atomic.
    return mNextRequestNumber++;
  }


  /**
   * Verifies after deserialization that certain critical fields are
   * in the expected state.
   */
  private void readObject(ObjectInputStream inStream)
    throws IOException, ClassNotFoundException
  {
    // The checks below only run when assertions are enabled. A normal run deserializes without
    // them.
    inStream.defaultReadObject();

    // No ViewPort maps should be null
    assert (mAllViewPorts != null);
    assert (mActiveRootViewPorts != null);

    // Window ID map should be restored
    assert (mWindowIdMap != null);

    // Locks should not be locked
    assert (!mDCFrameReleaseLock.isLocked());

    // A released state should not be deserialized
    assert (!mReleased);
  }


  /**
   * LRU map of root viewports. When the eldest root viewport is removed
   * from the map, it is expired and queued for release.
   */
  private static class StateLRUMap<K, V> extends LRUMap<K, V> implements Serializable
  {
    private static final long serialVersionUID = 2L;
    private ControllerState mState = null;
    /**
    *
    * @param size The max number of RVPs to keep in memory
    */
    public StateLRUMap(ControllerState state, int size)
    {
      // size -1 means no limit. Otherwise inserting past size evicts the eldest entry and calls
      // removalNotification.
      super(size);
      mState = state;
    }

    protected void removalNotification(Map.Entry<K, V> eldest)
    {
      RootViewPortContextImpl rvp = (RootViewPortContextImpl) eldest.getValue();
      K rvpId = eldest.getKey();
      if (LOG.isFine())
      {
        LOG.fine("ADFc: LRU Releasing viewport: "+rvpId);
      }
      // A failure while expiring the evicted view port is logged and swallowed, so the put that
      // caused the eviction still succeeds.
      try
      {
        mState.viewPortExpired(rvp);
      } catch (Exception e)
      {
        // something went wrong - log a warning.
        if (LOG.isWarning())
        {
          LOG.log(ADFLogger.WARNING, "RELEASE_VIEWPORT_ERROR",
                  new Object[] {rvpId}, e);
        }
      }
    }
  }
  
  /**
   * A state instance holds the ids of the current view port, the page flow
   * stack entry and the page flow scope.
   */
  private static class StateInstanceImpl implements StateInstance, Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * The id comes from the ControllerState of the current AdfcContext, not from the instance that
     * owns the map. So a StateInstanceImpl can only be built on a thread that has a current
     * AdfcContext with a ControllerState. The id then carries that state's session prefix, for
     * example "q7zk2_14".
     */
    private String mInstanceId =
       AdfcContext.getCurrentInstance().getControllerState().newIdToken();
    private String mCurrentViewPortContextId;
    private String mPageFlowStackEntryId;
    private String mPageFlowScopeId;

    /**
     * Construct a new StateInstanceImpl object.
     */
    StateInstanceImpl(String currentViewPortId,
                   String pageFlowStackEntryId,
                   String pageFlowScopeId)
    {
      mCurrentViewPortContextId = currentViewPortId;
      mPageFlowStackEntryId = pageFlowStackEntryId;
      mPageFlowScopeId = pageFlowScopeId;
    }

    public String getInstanceId()
    {
      return mInstanceId;
    }

    public String getCurrentViewPortContextId()
    {
      return mCurrentViewPortContextId;
    }

    public String getPageFlowScopeId()
    {
      return mPageFlowScopeId;
    }

    public String getPageFlowStackEntryId()
    {
      return mPageFlowStackEntryId;
    }
    
    /**
     * Update the current view port context id.
     */
    void setCurrentViewPortContextId(String viewPortContextId)
    {
      mCurrentViewPortContextId = viewPortContextId;
    }
  }

  /**
   * Hands out ids that are unique within one ControllerState: a random per-session root followed
   * by a counter. The AtomicLong lets concurrent requests of the same session draw ids without
   * locking. Because the generator is serialized with the state, the sequence continues after
   * deserialization instead of restarting at 0.
   */
  private static class TokenGeneratorImpl implements Serializable, 
                                                     TokenGenerator
  {
    private static final long serialVersionUID = 1L;    
    private static final String BASE_TO_STRING = "Session ID Token Sequence:";

    private AtomicLong mSequence;
    private String mRootPortion;

    TokenGeneratorImpl()
    {
      mSequence = new AtomicLong(0L);

      // The root is fixed for the life of the generator and ends in "_". For a root "q7zk2",
      // getSessionIdentifier() returns "q7zk2_" and getNext() returns "q7zk2_0", "q7zk2_1" and so
      // on. The trailing underscore keeps the startsWith checks from matching a different root
      // that merely begins with the same characters, such as "q7zk" against "q7zk2_5".
      String number = getRandomRoot();
      StringBuilder sb = new StringBuilder(number.length() + 1);          
      // prefix the tokens with a random root
      mRootPortion = sb
        .append( number )
        .append("_").toString();  
    }

    public String getNext()
    {
      // the random root followed by the next sequence number
      String number              = Long.toString(mSequence.getAndIncrement());
      StringBuilder sb           = new StringBuilder(mRootPortion.length() + number.length());
      return sb.append(mRootPortion).append(number).toString();
    }
    
    public String toString()
    {
      String sequence = Long.toString( mSequence.get() );
      StringBuilder sb = new StringBuilder(BASE_TO_STRING.length() + sequence.length());      
      return sb.append(BASE_TO_STRING).append(sequence).toString();
    }

    /**
     * synchronizeStatePart1, synchronizeStatePart2 and isPresentInSession compare against this
     * prefix. A submitted token with this prefix was issued by this ControllerState. A token
     * without it came from another session or generator.
     */
    public String getSessionIdentifier()
    {
      return mRootPortion;
    }


    /**
     * Generate a random root for the tokens of this generator. This is
     * called once per token generator (via constructor).
     * @return A randomly generated String in base 36.
     */
    private static String getRandomRoot()
    {
      SecureRandom rng;
      try
      {
        // Use the SHA1PRNG Random number generator.
        rng = SecureRandom.getInstance("SHA1PRNG");
      }
      catch (NoSuchAlgorithmException e)
      {
        // If it fails, use the default RNG.
        rng = new SecureRandom();
      }
      // Six random bytes fix the width of the session prefix: at most 10 base-36 characters.
      byte[] randomBytes = new byte[6];
      rng.nextBytes(randomBytes);
      // The six bytes are read as a signed 48-bit number from -2^47 to 2^47-1. abs() folds it into
      // 0..2^47 (140,737,488,355,328). In base 36 that is at most 10 characters of lowercase
      // letters and digits, since 36^9 is about 1.02e14 and 2^47 is about 1.41e14.
      BigInteger token =  new BigInteger(randomBytes);
      return token.abs().toString(36);
    }
  }
  
  /**
   * Create a new task flow dialog view port.  This is a root view port.
   *
   * @param adfcContext the associated ADFcontext object.
   * @return the task flow view port context.
   */
  public ViewPortContextImpl createTaskFlowDialogViewPort(AdfcContext adfcContext)
  {
    // The parent is read before newRootViewPort replaces the current view port.
    ViewPortContextImpl parentViewPort = adfcContext.getCurrentViewPort();
    // Create a new current root view port
    StateInstance newStateInstance = newRootViewPort(adfcContext, true);

    // Update the request state with the new root view port, viewport and
    // data control frame, which will now be "current".
    RequestState requestState = adfcContext.getRequestState();
    setRequestState(adfcContext, requestState, newStateInstance);
    
    RootViewPortContextImpl rootViewPort =
        adfcContext.getCurrentRootViewPort();
    
    // set the proper ids on the root viewport to indicate that it was 
    // created for a dialog
    rootViewPort.setNewWindowDialog(true);
    // The dialog parent id links this root view port back to its opener. windowClosed uses it to
    // release the opener's in-memory savepoint.
    rootViewPort.setDialogViewPort(true);
    rootViewPort.setDialogParentViewPortId(parentViewPort.getViewPortId());

    return rootViewPort;
  }

  /**
   * Create a single view dialog viewport as a child of the given parent
   * viewport.
   * @param adfcContext the current Adfcontext
   * @param stateToken the state token of the dialog's state instance
   * @param parentViewPort the parent view port of the current invocation
   * @param windowId the windowId of the dialog window
   */
  public void createSingleViewDialogViewPort(AdfcContext adfcContext,
                                             String stateToken,
                                             ViewPortContextImpl parentViewPort,
                                             String windowId)
  {
    StateInstanceImpl stateInstance = null;
    // The token must name an existing state instance. A null or unknown token fails with
    // INVALID_REQUEST_STATE.
    if (stateToken != null)
    {
      stateInstance = mStateInstanceMap.get(stateToken);
      if (stateInstance == null)
      {
        LOG.severe("INVALID_REQUEST_STATE");
        throw new ControllerException(ExceptionKey.INVALID_REQUEST_STATE);
      }
    }
    else
    {
      LOG.severe("INVALID_REQUEST_STATE");
      throw new ControllerException(ExceptionKey.INVALID_REQUEST_STATE);
    }

    String dialogPfScopeId = stateInstance.getPageFlowScopeId();
    SingleViewDialogViewPortImpl dialogViewPort =
      new SingleViewDialogViewPortImpl(adfcContext,
                                       parentViewPort,
                                       mTokenGenerator,
                                       windowId,
                                       dialogPfScopeId);

      // Add the single view dialog view port to the map of all view ports
      mAllViewPorts.put(dialogViewPort.getViewPortId(), dialogViewPort);
      
      // Put the single view dialog viewport into the map of windowId
      // to window view port context
      mWindowIdMap.put(dialogViewPort.getWindowId(), dialogViewPort);

      // Add the single view dialog viewport to the map of parent's
      // child view port contexts
      parentViewPort.addChildViewPort(dialogViewPort);

      // set the proper ids on the viewport to indicate that it was 
      // created for a dialog
      dialogViewPort.setDialogViewPort(true);
      // Pointing the state instance at the dialog view port means later requests carrying this
      // token resolve to the dialog instead of the parent.
      dialogViewPort.setDialogParentViewPortId(parentViewPort.getViewPortId());
    
      // Make the dialog viewport the current viewport of the state instance
      stateInstance.setCurrentViewPortContextId(dialogViewPort.getViewPortId());    
  }
  
  private final Map<String, StateInstanceImpl> mStateInstanceMap =
    new ConcurrentHashMap<String, StateInstanceImpl>(7, 0.75f, 2);
  /**
   * These fields are initialised in declaration order, and mActiveRootViewPorts is set by calling
   * getActiveRootViewPortsMap() from its initializer. That call reads mMaxRVPs and writes
   * mRootViewPortLimit, so both must stay declared above mActiveRootViewPorts. If
   * mRootViewPortLimit moved below it, its "= -1" initializer would run afterwards and erase the
   * computed limit. The call also hands "this" to StateLRUMap before the constructor body has run.
   */
  private java.lang.String mMaxRVPs = null;
  private final static int MINIMUM_RVP_UPPER_BOUND = 5;
  // This is the actual limit that will be enforced...
  private int mRootViewPortLimit = -1;

  // Can be recreated with a different limit by resetRootViewPortMap().
  private Map<String, RootViewPortContextImpl> mActiveRootViewPorts =
    getActiveRootViewPortsMap();
  private final Map<String, ViewPortContextImpl> mAllViewPorts =
    new ConcurrentHashMap<String, ViewPortContextImpl>(7, 0.75f, 2);
  private final TokenGeneratorImpl mTokenGenerator = new TokenGeneratorImpl();
  // Will keep a set of viewports that are queued for release
  private final Map<String, ViewPortContextImpl> mViewPortReleaseCQueue =
    new ConcurrentHashMap<String, ViewPortContextImpl>(7, 0.75f, 2);
  private final ReentrantLock mViewPortRelQueLock = new ReentrantLock();
  /**
   * A Vector, so concurrent adds from several requests are synchronized. A name added twice is
   * released twice.
   */
  private Vector<String> mDCFrameReleaseQueue = new Vector<String>();
  private final ReentrantLock mDCFrameReleaseLock = new ReentrantLock();
    
  // this map is used to map the windowId to a window ViewPort context.
  private final Map<String, WindowViewPortContextImpl> mWindowIdMap =
    new ConcurrentHashMap<String, WindowViewPortContextImpl>(3, 0.75f, 2);
  // This map is used to map the closed window ID's to the time of closing.
  private final Map<String, Date> mClosedWindows =
    new ConcurrentHashMap<String, Date>(3, 0.75f, 2);
  private long mNextRequestNumber = 0;
  /**
   * Transient fields are null or false after deserialization and are rebuilt lazily or reset.
   */
  private transient SavePointManagerImpl mSavePointManager;
  private transient boolean mDetectChangesCalledOnLastRequest = false;
  // set when the state has been released on session unbind
  private boolean mReleased = false;

  private final StateManager mStateManager = new StateManager();

  // If true, ignore session binding events.
  private boolean mIgnoreSessionBindingEvents = false;

  // Map of TaskFlowId to BindingPermission, created lazily; not serialized.
  private transient Map<TaskFlowId, BindingPermission> mBindingPermissionMap;
  
  /**
   * Transient object used to detect deserialization: it is set in the
   * constructor, so a null value means that this instance was deserialized.
   *
   * @see #initializeRequest
   */
  private transient Object mDeserializationTestObject;

  /**
   * Controls the serialization mode for this ControllerState.
   */
  private final SerializationMode mSerializationMode = calculateSerializationMode();
  
  /**
   * Returns the serialization mode given by the SERIALIZATION_MODE system
   * property. Defaults to CHECK if the property is not set or has an
   * unknown value.
   * @return the mode to use
   */
  SerializationMode calculateSerializationMode()
  {
    SerializationMode smode = SerializationMode.CHECK;

    String val = InternalConstants.getSystemProperty(ControllerSystemProperty.SERIALIZATION_MODE);
    if (val != null && !val.isEmpty()) 
    {
      // The value is matched case-insensitively against the enum names. An empty or unknown value
      // keeps CHECK.
      java.lang.String m = val.toUpperCase();
      try 
      {
        smode = SerializationMode.valueOf(m);
      } catch (IllegalArgumentException e) 
      {
        if (LOG.isFinest())
        {
          LOG.finest("ADFc: Unknown value for serializationMode: " + m);
        }
      }
    }
    
    if (LOG.isFinest()) 
    {
      LOG.finest(java.lang.String.format("ADFc: serializationMode = '%s'", 
                                         smode));
    }
    return smode;
  }
}
