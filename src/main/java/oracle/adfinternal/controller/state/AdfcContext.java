package oracle.adfinternal.controller.state;

import java.util.Map;

import javax.faces.context.ExternalContext;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.application.AdfcAppInitializer;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Per-request context of ADFc.
 *
 * An AdfcContext instance's state is divided into 2 parts: the 
 * controller state, which is kept per session, and the request state,
 * which is kept per request.
 * 
 * Because there are per-request and per-session portions, there are 2 matching entries: 
 * one set in the session and one set in the request.  The session object, however, 
 * is also accessible through the request, since the AdfcContext object stored in the request 
 * also includes the controller state.
 */
public final class AdfcContext  {

   private static final ADFLogger LOG =
    LogUtils.createADFLogger(AdfcContext.class);

    private ControllerState mControllerState = null;
    private RequestState mRequestState = null;
    private String mCurrentDCFrameName = null;
    private SessionBasedScopes mSessionBasedScopes = null;
    private boolean mReleased = false;
    
    /**
     * Private, so instances come only from initialize and are always paired with the session's
     * controller state.
     */
    private AdfcContext(
        ControllerState controllerState,
        RequestState reqState) {
            mControllerState = controllerState;
            mRequestState = reqState;
    }
    
    /**
     * Returns the session-specific view of state.
     */
    public ControllerState getControllerState() {
        return mControllerState;
    }
    
    /**
     * Returns the request-specific view of state.
     */
    public RequestState getRequestState() {
        return mRequestState;
    }
    /**
     * Replaces the current request state with the one provided.
     */
    public void setRequestState(RequestState requestState)
    {
        // A null state is rejected before anything is replaced, so the field and the request map
        // keep the previous state.
        if (requestState == null)
            throw new ControllerException();
        mRequestState = requestState;
        
        //put the new state into the request map, overwriting the old reference.
        JsfInterface jsf = JsfInterface.getInstance();
        Map<String, Object> requestMap = jsf.getRequestMap();
        // This key must match the one read by initialize and isRequestInitialized. Otherwise later
        // lookups in this request would still see the old state.
        requestMap.put("oracle.adf.controller.requestState", requestState);
    }
    /**
     * Initializes the request scope and locks the root viewPort of the request.
     */
    public static AdfcContext initialize(ExternalContext extContext)
    {
        return initialize(extContext, true);
    }
    
    /**
     * Initializes the request scope.  If the request state has already been set up
     * and not yet finalized, the existing context is returned.
     *
     * If lockRootViewPort is true, the root viewPort of the request is locked; the lock
     * is released in {@link #release(ExternalContext)}.
     */    
    public static AdfcContext initialize(ExternalContext extContext,
                                         boolean lockRootViewPort) {
        
        // If this is the first request on this application, do all the one-time
        // initialization.  This is done before the state is initialized.
        if (AdfcAppInitializer.isInitializationNeeded()) 
        {
          // Application initialization may look up the external context through JsfInterface, so
          // it is attached for this step. The finally block detaches it even if initialization
          // fails.
          JsfInterface jsf = JsfInterface.getInstance();
          jsf.attachExternalContextToThread(extContext);
          try 
          {
            AdfcAppInitializer.initialize(); // initialize application synchronously
          } 
          finally 
          {
            jsf.removeExternalContextFromThread();
          }
        }
        
        AdfcContext adfcCtx = null;
        
        Map<String, Object> requestMap = extContext.getRequestMap();      
        RequestState requestState = 
             (RequestState)requestMap.get("oracle.adf.controller.requestState");
      
        // Check if the requestState was already set-up for this request.        
        if ( (requestState != null) && (!requestState.isRequestFinalized()) ) 
        {
          // Calling initialize again within the same request reuses the existing context. A
          // context is built anew only when no state exists yet or the existing one is already
          // finalized.
          adfcCtx = getCurrentInstance(extContext);
        } 
        else 
        {
          // First get or create the session state, synchronizing on the session
          // when it has to be created.
          ControllerState state = null;
          boolean isNewSession = false;
          Map<String, Object> sessionMap = extContext.getSessionMap();
          
          state = (ControllerState)sessionMap.get("oracle.adf.controller.controllerState");
          // Double-checked creation: the unlocked read covers the common case. The session lock
          // plus the second read at the next check ensure that two concurrent first requests
          // cannot each create and store their own controller state.
          if (state == null)
          {
              // Passing true makes sure a session exists, so there is always an object to
              // synchronize on.
              Object sessionObj = extContext.getSession(true);
              synchronized (sessionObj)
              {
               state =
                 (ControllerState)sessionMap.get("oracle.adf.controller.controllerState");
               if (state == null)
               {
                 if(LOG.isFine())
                     LOG.fine("STATE_INITIALIZED");
                 isNewSession = true;
                 state = new ControllerState();
                 sessionMap.put("oracle.adf.controller.controllerState", state);
                 
                 // The scopes object is stored together with the controller state.
                 // getSessionBasedScopes throws if this entry is absent.
                 SessionBasedScopes scopes = new SessionBasedScopes();
                 sessionMap.put("oracle.adf.controller.sessionBasedScopes", scopes);
                 
                 // check if ADF scope HA support is enabled.
                  Boolean failoverMode = 
                    (Boolean) ControllerConfig.getProperty(
                      ControllerProperty.ADF_SCOPE_HA_SUPPORT);
                  // warn user if application is clustered while failover support is disabled.
                  if (AdfcAppInitializer.isWebserverClustered() && !failoverMode)
                  {
                    LOG.warning("HA_MODE_NOT_ENABLED");
                  }
               }
              }
          }
                  
          //create the request state.
          long reqNum = state.getNextRequestNumber();
          // The request number comes from the session-wide state. For request 5 the session key is
          // "oracle.adf.controller.requestState_5", so concurrent requests of one session do not
          // overwrite each other. release removes this key again.
          String reqStateSessionKey = 
              "oracle.adf.controller.requestState" + "_" + Long.toString(reqNum);
          requestState = new RequestState(reqNum, reqStateSessionKey);
          requestMap.put("oracle.adf.controller.requestState", requestState);

          // Store the request state in the session under its request-specific key.
          sessionMap.put(reqStateSessionKey, requestState);
          requestState.setServletPath(extContext.getRequestServletPath());
          // True only for the request that created the controller state in this session.
          requestState.setInitialRequest(isNewSession);
          Object remoteRequest = requestMap.get("_adfc.remoteRegionRequest");
          if (remoteRequest != null)
          {
            requestState.setRemoteProducerRequest(true);
          }

          // Add the current context object to the current requestMap
          adfcCtx = new AdfcContext(state, requestState);          
          // The context is registered before initializeRequest runs, so getCurrentInstance already
          // finds it during that step.
          requestMap.put("oracle.adf.controller.AdfcContext", adfcCtx);
          
          // Now, do the per-request initialization.  The external context is 
          // attached to the thread while it runs and detached afterwards.
          JsfInterface jsf = JsfInterface.getInstance();
          jsf.attachExternalContextToThread(extContext);
          try
          {
            state.initializeRequest(adfcCtx);
          }
          finally
          {
            jsf.removeExternalContextFromThread();
          }
          
          // A request that finds no root view port locks nothing and sets neither the locked view
          // port nor the failure flag.
          if (lockRootViewPort) {
            // Now that its safe to do so , we lock the current request's viewPort
            RootViewPortContextImpl rootViewPort = state.getRootViewPortFromRequest(extContext);
            if (null != rootViewPort) {
              RootViewPortContextImpl lockedViewPort = 
                rootViewPort.lockViewPortRequestLock(adfcCtx);
              if (null != lockedViewPort) {
                requestState.setLockedViewPort(lockedViewPort);
              } else {
                // Failing to get the lock does not throw. It is only recorded on the request
                // state, and release then has no lock to undo.
                requestState.setRequestLockFailed(true);
              }
            }
          }
          
          // Log the context initialization as well
          if (LOG.isFine()) 
          {
            String rn = Long.toString(requestState.getRequestNumber());
            String sessionId = 
              state.getTokenGenerator().getSessionIdentifier();
            String msg =
              String.format("ADFc: Context number [%s] for session [%s] and agent [%s] has been initialized.", 
                            rn, sessionId, jsf.getAgent());
            LOG.fine(msg);
          }
        }      
        return adfcCtx;
    }       
    
    /**
     * Retrieves the currently bound instance from the JsfInterface
     * instance's current external context.  Will throw a ControllerException
     * if the context has not been initialized.
     */
    public static AdfcContext getCurrentInstance()
    {
        JsfInterface jsf = JsfInterface.getInstance();
        Map<String, Object> requestMap = jsf.getRequestMap();
        return getCurrentInstance(requestMap);
    }
    /**
     * Retrieves the currently bound instance from the specified external
     * context.  Will throw a ControllerException if the context has not been
     * initialized.
     */
    public static AdfcContext getCurrentInstance(ExternalContext extContext)
    {
        Map<String, Object> requestMap = extContext.getRequestMap();
        return getCurrentInstance(requestMap);
    }
    /**
     * Retrieves the currently bound instance from the specified request map.
     * Will throw a ControllerException if the context has not been initialized.
     */
    public static AdfcContext getCurrentInstance(Map<String, Object> requestMap)
    {
        AdfcContext ctx = (AdfcContext)
          requestMap.get("oracle.adf.controller.AdfcContext");
        if (ctx == null)
            throw new ControllerException(ExceptionKey.REQUEST_NOT_INITIALIZED);
        return ctx;
    }
    
    /**
     * Performs any cleanup necessary at the end of a request.
     */
    public void release(ExternalContext extContext)
    {
      if (LOG.isFine()) 
      {
        RequestState requestState = getRequestState();
        String rn = "<unknown>";
        String sessionId = "<unknown>";
        if (requestState != null) 
        {
          rn = Long.toString(requestState.getRequestNumber());
        }
        ControllerState state = getControllerState();
        sessionId = state.getTokenGenerator().getSessionIdentifier();
        // to ease the log change visually, added a line with the separator
        String msgHdr = String.format("%n===========================================================================");
        String msg1 = 
          String.format("%nRequest number [%s] for session [%s] has been finalized.", 
                        rn, sessionId);
        String msg2 = 
          String.format("%nviewPortCount=%d, rootViewPortCount=%d, viewPortReleaseQueueSize=%d", 
                        state.getAllViewPortCount(), 
                        state.getRootViewPortCount(),
                        state.getViewPortReleaseQueueSize());
        //form a single string
        StringBuilder builder = new StringBuilder();
        builder.append(msgHdr).append(msg1).append(msg2).append(msgHdr);
        LOG.fine(builder.toString());
      }
      
      try
      {
        // finalizeRequest sits in a try block so that the request map cleanup and the view port
        // unlock still happen if it throws.
        getControllerState().finalizeRequest(this, extContext);
      }
      finally
      {
        RequestState requestState = getRequestState(); 
        // Mark the request as finalized and remove its entries from the request map.
        try 
        {
          // The request is marked finalized first. A later initialize call that still finds this
          // state therefore builds a fresh context instead of reusing this one.
          requestState.setRequestFinalized(true);      
          setReleased(true);
          
          Map<String, Object> requestMap = extContext.getRequestMap();
          requestMap.remove("oracle.adf.controller.requestState");
          requestMap.remove("oracle.adf.controller.AdfcContext");
          // Also make sure that the requestState reference within the session map is NOT
          // alive after the request is released, however ignore this if session was invalidated 
          // during this request. Mark requestState to ignore binding events while it is removed.
          if (!requestState.isSessionInvalidated()) {
            requestState.ignoreBindingEvents(true);
        
            Map<String, Object> sessionMap = extContext.getSessionMap();
            sessionMap.remove(requestState.getSessionKey());              
          }
        }
        finally
        {
          // release this request's lock on the locked viewport
          RootViewPortContextImpl rootViewPort = requestState.getLockedViewPort();
          // The unlock sits in the inner finally, so it runs even if the map cleanup fails. It
          // passes the request number, so only the lock taken by this request is targeted.
          if (null != rootViewPort) {
            rootViewPort.unlockViewPortRequestLock(requestState.getRequestNumber());
          }
        }
      }
    }

    /**
     * Returns true if the AdfcContext has been initialized.
     * 
     * @param extContext the current external context
     *
     * @return true if the context has been initialized; false otherwise
     */
    public static boolean isRequestInitialized(ExternalContext extContext)
    {
        // This checks only that a RequestState is present in the request map, not whether it is
        // finalized. After release the entry is gone, so the result is false.
        boolean result = false;
        
        Map<String, Object> requestMap = extContext.getRequestMap();      
        Object requestState = 
          requestMap.get("oracle.adf.controller.requestState");
        
        if (requestState != null)
        {
            if (requestState instanceof RequestState)
            {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * Returns the current viewPort.
     */
    public ViewPortContextImpl getCurrentViewPort()
    {
        return getRequestState().getCurrentViewPortContext();
    }
    /**
     * Returns the current root viewPort.
     */
    public RootViewPortContextImpl getCurrentRootViewPort()
    {
        // Every lookup through this method also touches the root view port in the controller
        // state. getRequestState().getCurrentRootViewPortContext() skips that.
        RootViewPortContextImpl rvp =
            getRequestState().getCurrentRootViewPortContext();
        getControllerState().touchRootViewPort(rvp);
        return rvp;
    }
    /**
     * Returns the current task flow ID, taking the current viewPort into
     * consideration, or null if no task flow is on the page flow stack.
     *
     * @return the current task flow ID of the active task flow or null
     */
    public TaskFlowId getCurrentTaskFlowId() 
    {
      // The result is null both when there is no current view port and when its page flow stack is
      // empty.
      TaskFlowId result = null;
    
      ViewPortContextImpl viewPort = getCurrentViewPort();
      if (viewPort != null) 
      {
        PageFlowStack stack = viewPort.getPageFlowStack();
        if (stack.size() > 0) 
        {
          result = stack.peek().getTaskFlowDefinitionId();
        }
      }
      return result;
    }
    /**
     * Sets the current data-control frame name.
     */
    public void setCurrentDCFrameName(String name)
    {
        mCurrentDCFrameName = name;
    }
    /**
     * Gets the current data-control frame name.
     */
    public String getCurrentDCFrameName()
    {
        return mCurrentDCFrameName;
    }
    
    /**
     * Returns the SessionBasedScopes object for the current session.
     * <p>
     * <em>Note: this method doesn't perform synchronization for you!</em>
     * <p>
     * Access to the retrieved object should be synchronized too.
     */
    public SessionBasedScopes getSessionBasedScopes()
    {
        // The result is cached on this context after the first lookup. A session without the entry
        // raises ControllerException instead of returning null.
        if (mSessionBasedScopes == null)
        {
            Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();
            mSessionBasedScopes = (SessionBasedScopes)sessionMap.get("oracle.adf.controller.sessionBasedScopes");
            if (mSessionBasedScopes == null)
                throw new ControllerException();
        }
        return mSessionBasedScopes;
    }
    
    public void setReleased(boolean released) 
    {
      mReleased = released;
    }
    
    public boolean isReleased() 
    {
      return mReleased;
    }

     /*
     * ThreadLocal to return whether someone is in the midst of creating an incident dump.
     */
    private static final ThreadLocal<Boolean> INCIDENT_DUMP_IN_PROGRESS = 
      new ThreadLocal<Boolean>();    

    /**
     * Returns flag indicating whether an incident dump is being created.
     * @return true in case an incident dump creation is in progress.
     */
    public static boolean isCreatingIncidentDump() 
    {
      // Only the presence of a value matters; its Boolean content is never read.
      if (INCIDENT_DUMP_IN_PROGRESS.get() != null) 
      {
        return true;
      }
      return false;
    }
    
    /**
     * Sets flag indicating whether an incident dump is being created.
     * @param dumping true in case an incident dump creation is in progress.
     */
    public static void setCreatingIncidentDump(boolean dumping) 
    {
    	// Clearing removes the thread-local entry instead of storing FALSE, so no value stays on
    	// the thread after the dump.
    	if (dumping) 
    	{
    	  INCIDENT_DUMP_IN_PROGRESS.set(Boolean.TRUE);
    	} 
    	else 
    	{
    		INCIDENT_DUMP_IN_PROGRESS.remove();
    	}       
    } 
}
