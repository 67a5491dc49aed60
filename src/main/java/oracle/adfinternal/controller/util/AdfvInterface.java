package oracle.adfinternal.controller.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.lifecycle.ClientWindow;

import oracle.adf.share.logging.ADFLogger;

/**
 * The controller's access to the view layer (windows, postbacks, dialogs) on plain JSF.
 * <p>
 * Task flows run as dialogs run in a new window ({@link #isDialogInNewWindow()}): the
 * controller queues the launch of a window showing /adf.dialog-request, which runs the task
 * flow in a dialog view port. What the controller hands to the view layer's dialog framework
 * is kept in the request map, for it to act on:
 * <ul>
 * <li>{@link #DIALOG_LAUNCH}: a {@link DialogLaunch} queued by
 *     {@link #queueDialogTaskFlowLaunchEvent(String, Map)};</li>
 * <li>{@link #DIALOG_RETURN}: a {@link DialogReturn} given by {@link #returnFromDialog} or
 *     {@link #queueReturnEvent};</li>
 * <li>{@link #INITIAL_DIALOG_PARAMETERS}: read by {@link #getInitialDialogParameters()};
 *     a dialog host puts there the parameters a dialog window starts with.</li>
 * </ul>
 */
public final class AdfvInterface
{
  /** Request-map key of the pending {@link DialogLaunch}. */
  public static final String DIALOG_LAUNCH = "oracle.adf.controller.dialog.launch";

  /** Request-map key of the {@link DialogReturn} of a dialog task flow. */
  public static final String DIALOG_RETURN = "oracle.adf.controller.dialog.return";

  /** Request-map key of the Map of parameters that a dialog window starts with. */
  public static final String INITIAL_DIALOG_PARAMETERS =
    "oracle.adf.controller.dialog.initialParameters";

  /** The window id used when JSF client windows are off. */
  public static final String DEFAULT_WINDOW_ID = "adfc-window";

  private AdfvInterface()
  {
  }

  public static AdfvInterface getInstance()
  {
    return INSTANCE;
  }

  /**
   * Returns the id of the current browser window, never null: the id of the JSF
   * ClientWindow when the application sets javax.faces.CLIENT_WINDOW_MODE to "url",
   * otherwise {@link #DEFAULT_WINDOW_ID}, so that all the tabs of a session share one
   * window state.
   */
  public String getCurrentWindowId()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc != null)
    {
      ExternalContext ec = fc.getExternalContext();
      if (URL_WINDOW_MODE.equals(ec.getInitParameter(ClientWindow.CLIENT_WINDOW_MODE_PARAM_NAME)))
      {
        ClientWindow window = ec.getClientWindow();
        if (window != null && window.getId() != null)
        {
          return window.getId();
        }
      }
    }
    return DEFAULT_WINDOW_ID;
  }

  /**
   * @return true if the current request is a JSF postback
   */
  public boolean isPostbackRequest()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    return (fc != null) && fc.isPostback();
  }

  /**
   * @return true if the request is for one of the controller's internal resources
   *   (/adf.task-flow, /adf.task-flow-return, /adf.dialog-request, /adf.login-success),
   *   named by the path info of the request or by the id of the current view
   */
  public boolean isInternalViewRequest()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
    {
      return false;
    }
    if (INTERNAL_RESOURCES.contains(fc.getExternalContext().getRequestPathInfo()))
    {
      return true;
    }
    UIViewRoot root = fc.getViewRoot();
    return (root != null) && INTERNAL_RESOURCES.contains(root.getViewId());
  }

  /**
   * @return true if the outcome asks for a dialog ("dialog:" prefix)
   */
  public boolean isDialogRequestOutcome(String outcome)
  {
    return (outcome != null) && outcome.startsWith(DIALOG_OUTCOME_PREFIX);
  }

  /**
   * @return true: task flows run as dialogs run in a window of their own
   */
  public boolean isDialogInNewWindow()
  {
    return true;
  }

  /**
   * @return the parameters that the current dialog window starts with, never null
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getInitialDialogParameters()
  {
    Map<String, Object> requestMap = JsfInterface.getInstance().getRequestMap();
    Object params = (requestMap == null) ? null : requestMap.get(INITIAL_DIALOG_PARAMETERS);
    if (params instanceof Map)
    {
      return (Map<String, Object>)params;
    }
    return Collections.emptyMap();
  }

  /**
   * Queues the launch of a dialog window showing the given URL: kept in the request map
   * under {@link #DIALOG_LAUNCH}.
   */
  public void queueDialogTaskFlowLaunchEvent(String url, Map<String, String> windowParams)
  {
    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: dialog launch queued, url=%s, window parameters=%s",
                             url, windowParams));
    }
    putInRequest(DIALOG_LAUNCH, new DialogLaunch(url, windowParams));
  }

  /**
   * Closes the current dialog with a return value: kept in the request map under
   * {@link #DIALOG_RETURN}, with {@link DialogReturn#isCloseWindow()} true.
   */
  public void returnFromDialog(Object returnValue, Map<String, Object> returnValues)
  {
    putInRequest(DIALOG_RETURN, new DialogReturn(returnValue, returnValues, true));
  }

  /**
   * Queues a return event for the caller of a dialog: kept in the request map under
   * {@link #DIALOG_RETURN}, with {@link DialogReturn#isCloseWindow()} false.
   */
  public void queueReturnEvent(Object returnValue, Map<String, Object> returnValues)
  {
    putInRequest(DIALOG_RETURN, new DialogReturn(returnValue, returnValues, false));
  }

  private static void putInRequest(String key, Object value)
  {
    Map<String, Object> requestMap = JsfInterface.getInstance().getRequestMap();
    if (requestMap != null)
    {
      requestMap.put(key, value);
    }
    else if (LOG.isFine())
    {
      LOG.fine("ADFc: no request to keep " + key + " in");
    }
  }

  /**
   * A dialog window to open: the URL to show and the window parameters
   * (windowModalityType, windowEmbedStyle).
   */
  public static final class DialogLaunch
  {
    DialogLaunch(String url, Map<String, String> windowParameters)
    {
      mUrl = url;
      mWindowParameters = windowParameters;
    }

    public String getUrl()
    {
      return mUrl;
    }

    public Map<String, String> getWindowParameters()
    {
      return mWindowParameters;
    }

    private final String mUrl;
    private final Map<String, String> mWindowParameters;
  }

  /**
   * The result of a dialog task flow: its return value, all its return values, and
   * whether the dialog window is to be closed (true) or a return event is to be delivered
   * to the caller (false).
   */
  public static final class DialogReturn
  {
    DialogReturn(Object returnValue, Map<String, Object> returnValues, boolean closeWindow)
    {
      mReturnValue = returnValue;
      mReturnValues = returnValues;
      mCloseWindow = closeWindow;
    }

    public Object getReturnValue()
    {
      return mReturnValue;
    }

    public Map<String, Object> getReturnValues()
    {
      return mReturnValues;
    }

    public boolean isCloseWindow()
    {
      return mCloseWindow;
    }

    private final Object mReturnValue;
    private final Map<String, Object> mReturnValues;
    private final boolean mCloseWindow;
  }

  private static final AdfvInterface INSTANCE = new AdfvInterface();
  private static final String URL_WINDOW_MODE = "url";
  private static final String DIALOG_OUTCOME_PREFIX = "dialog:";
  private static final Set<String> INTERNAL_RESOURCES = Collections.unmodifiableSet(
    new HashSet<String>(Arrays.asList("/adf.task-flow", UrlParams.TASK_FLOW_RETURN_RESOURCE,
                                      UrlParams.DIALOG_REQUEST_RESOURCE,
                                      UrlParams.LOGIN_SUCCESS)));
  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfvInterface.class);
}
