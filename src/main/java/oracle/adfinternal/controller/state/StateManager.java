package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.share.logging.ADFLogger;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.context.Page;
import oracle.adf.view.rich.context.UnassociatedPage;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The StateManager class tracks which ADFc state instance is associated
 * with the current window, page and request.
 * <p>
 * @see StateInstance
 * @see StateManager#getInstance()
 */
public class StateManager implements Serializable
{
  private static final long serialVersionUID = 2L;
  
  private final static ADFLogger LOG = LogUtils.createADFLogger(StateManager.class);
  private static final String ADFC_TOKEN = "adfcToken";
  
  // Map of WindowId -> State Instance Id
  // This map is used to default the state instance at a window level.
  private Map<String, String> mWindowStateMap = new HashMap<String, String>();
  
  /**
   * Static method that accesses the StateManager from the current ControllerState.
   * 
   * @return the StateManager instance for the current Context unit of work.
   */
  public static StateManager getInstance()
  {
    return AdfcContext.getCurrentInstance().getControllerState().getStateManager();
  }
  
  /**
   * Access the state instance id associated with the current
   * JSF window instance.
   * <p>
   * This method should only be used by frameworks requiring knowledge 
   * of the current state instance id (e.g. URL encoding frameworks).
   * <p>
   * This method will return null if there is no JSF Window associated with 
   * the current JSF request.
   */
  public String getWindowStateInstanceId()
  {
    String state = null;
    // Get the windowId for the current request.  If there isn't a windowId then
    // we can't do the lookup, return null.
    String windowId = AdfvInterface.getInstance().getCurrentWindowId();
    // With no current window there is nothing to look up, and null is returned.
    if(windowId != null)
    {
      // Get the state id for this window from the windowState map.
      // The state could be null here.
      state = mWindowStateMap.get(windowId);    
    }
    return state;
  }
  
  /**
   * Sets the active state instance for the current window.
   * <p>
   * This method primarily for internal use.  If you need to set
   * the state instance for the current request use the setPageStateInstance
   * method.
   * @see StateInstance
   * @see StateManager#setPageStateInstance(StateInstance) 
   */
  public void setWindowStateInstance(String stateInstance)
  {
    String windowId = AdfvInterface.getInstance().getCurrentWindowId();
    // Without a window id the mapping is skipped, and this is reported only at fine log level.
    if(windowId == null)
    {
      if(LOG.isFine())
      {
        LOG.fine("ADFc: Cannot set window state instance.  WindowId == null");
      }
    }
    else
    {
      if(LOG.isFine())
      {
        LOG.fine(String.format("ADFc: Setting default state for window.  window %s -> %s", windowId, stateInstance));
      }
      // This replaces any earlier state for the window. A null stateInstance is stored as a null
      // value, which later reads the same as no entry.
      mWindowStateMap.put(windowId, stateInstance);
    }
  }
  
  /**
   * Clear the state instance for the specified window.
   * @param windowId - the id of the window to clear state from.
   */
  public void clearWindowStateInstance(String windowId)
  {
    if(windowId != null)
    {
      if(LOG.isFine())
      {
        LOG.fine(String.format("ADFc: Clearing default state for window %s", windowId));
      }
      
      // Removing a window that has no entry does nothing.
      mWindowStateMap.remove(windowId);
    }
  }
  
  /**
   * Set the state instance to be associated with the current page.
   * <p>
   * Does nothing if the state instance is null.
   * 
   * @see StateInstance
   * @see StateManager#getWindowStateInstanceId()
   * @see StateManager#encodeURL(String, String)
   */
  public void setPageStateInstance(StateInstance stateInstance)
  {
    // A null instance leaves any existing page token unchanged.
    if(stateInstance == null)
      return;
    
    // This is null when there is no AdfFacesContext. setPageStateToken then only logs a warning
    // and sets nothing.
    Page page = getCurrentPage();    
    setPageStateToken(page, stateInstance.getInstanceId());    
  }
  
  
  /**
   * Return the instance id for the State Instance that should be associated 
   * with the current Request.
   * <p>
   * Returns null if there is no current state instance.
   */
  public String getStateInstanceIdFromRequest()
  {
    String stateId = null;
    // First check the request to see if there is a state id parameter in the
    // URL.
    JsfInterface jsfIntf = JsfInterface.getInstance();
    Map requestParams = jsfIntf.getRequestParameterMap();
    // The id is resolved in order: URL parameter, then page token, then window default. The first
    // non-null source wins.
    Object urlParam = requestParams.get("_adf.ctrl-state");
    if(urlParam != null)
    {
      stateId = (String)urlParam;
      // Make sure the state id specified is valid
      StateInstance si = AdfcContext.getCurrentInstance().
                                        getControllerState().
                                          getStateInstance(stateId);
      // An id that names no known state instance is discarded. Lookup then falls through to the
      // page and window sources instead of returning it.
      if(si == null)
      {
        stateId = null;
      }
    }
    
    // If a state id wasn't specified via URL then see if we can
    // determine state from the page.
    if(stateId == null)
    {
      stateId = getCurrentPageStateToken();
    }
    // If a state id wasn't found in the URL or page then attempt
    // to get the state from the window.
    if(stateId == null)
    {
      if(LOG.isFine())
      {
        LOG.fine("ADFc: Unable to determine state for Page.  Using Window value instead");
      }
      stateId = getWindowStateInstanceId();
    }

    return stateId;    
  }
  
  /**
   * Utility method for ensuring that URLs contain a reference to the correct active
   * State Instance.
   * <p>
   * ADFc URL encodes links that target the current state instance.
   * If a link targets a state instance that is different from the current state instance, 
   * this method can be used to encode the URL.
   * <p>
   * @see StateInstance
   */
  public String encodeURL(String url,
                             String stateInstanceId) throws UnsupportedEncodingException
  {
    // Create a temporary page, set its state token and use it to get the
    // JSF encoded URL.
    UnassociatedPage page = AdfFacesContext.getCurrentInstance().createPage();
    // The token goes on a newly created page, so the current page's own token stays as it was.
    setPageStateToken(page, stateInstanceId);
    
    // Use the page to generate the correctly encoded URL
    return page.encodeURL(url);    
  }

  /**
   * Same as encodeCurrentStateURL(url, false).
   * @see StateManager#encodeCurrentStateURL(String, boolean)
   */
  public String encodeCurrentStateURL(String url) throws UnsupportedEncodingException
  {
    return encodeCurrentStateURL(url, false);
  }

  /**
   * Utility method for ensuring that URLs contain a reference to the correct active
   * State Instance.
   * <p>
   * ADFc URL encodes links that target the current state instance.  If a link targets  
   * the current state instance, this method can be used to encode the URL.
   * <p>
   * The URL is encoded with the current state instance if forceEncode is true or if
   * the current state instance differs from the state instance of the current window;
   * otherwise the URL is returned unchanged.
   * <p>
   * @see RequestState#setCurrentStateInstance(StateInstance)
   * @see StateInstance
   */
  public String encodeCurrentStateURL(String url, boolean forceEncode) throws UnsupportedEncodingException
  {
    RequestState req = AdfcContext.getCurrentInstance().getRequestState();
    String stateId = req.getCurrentStateInstance().getInstanceId();
    String result = url;
    if(forceEncode)
    {
      result = encodeURL(result, stateId);   
    }
    else
    {
      // stateId is on the left so that a null window id compares unequal and the URL is encoded.
      // For example, window "s1" with current "s2" is encoded, while "s1" with "s1" returns the
      // URL unchanged.
      if (!stateId.equals(getWindowStateInstanceId()))
      {
        result = encodeURL(result, stateId);
      }     
    }
    
    return result;    
  }
  
  // Package level access to the window state map
  Map<String, String> getWindowStateInstanceMap()
  {
    // This is the live map, not a copy. Changes made through it alter this manager's state and its
    // serialized form.
    return mWindowStateMap;
  }

  private String getCurrentPageStateToken()
  {
    Page page = null;
    String state = null;
    page=this.getCurrentPage();
    if(page != null)
    {
      // This reads the attribute written by setPageStateToken. It is null if no token was ever set
      // on this page.
      state = (String)page.getAttributes().
        get(ADFC_TOKEN); 
    }
    return state;        
  }
  
  private Page getCurrentPage()
  {
    Page page = null;
    // Does the AdfFacesContext exist?
    AdfFacesContext afCtx = AdfFacesContext.getCurrentInstance();
    if(afCtx != null)
    {
      page = afCtx.getCurrentPage();  
    }
    return page;
  }
  
  private void setPageStateToken(Page page, String token)
  {
    // With no page, the token is dropped after a warning. Callers get no error.
    if(page == null)
    {
      if(LOG.isWarning())
      {
        LOG.warning("NULL_PAGE");
      }
    }
    else
    {
      page.getAttributes().put(ADFC_TOKEN, token);
    }
  }
}
