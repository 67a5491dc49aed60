package oracle.adfinternal.controller.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.lifecycle.ClientWindow;

import oracle.adfinternal.controller.application.AdfcPhaseListener;

/**
 * The controller's access to the view layer (windows, postbacks, dialogs) on plain JSF.
 * <p>
 * Task flows run as dialogs run in a new window ({@link #isDialogInNewWindow()}): the
 * controller queues the launch of a window showing /adf.dialog-request, which runs the task
 * flow in a dialog view port. What the controller hands to the view layer's dialog framework
 * is kept in the request map ({@link #DIALOG_LAUNCH}, {@link #DIALOG_RETURN}), where the
 * dialog service of the view layer acts on it.
 */
public final class AdfvInterface
{
  /** Request-map key of the URL of the dialog window to open. */
  public static final String DIALOG_LAUNCH = "oracle.adf.controller.dialog.launch";

  /** Request-map key that is set when the dialog window is to be closed. */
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
    Map<String, Object> params =
      (Map<String, Object>)JsfInterface.getInstance().getRequestMap().get(INITIAL_DIALOG_PARAMETERS);
    return (params == null) ? Collections.<String, Object>emptyMap() : params;
  }

  /**
   * Queues the launch of a dialog window showing the given URL: the URL is kept in the
   * request map under {@link #DIALOG_LAUNCH}.
   */
  public void queueDialogTaskFlowLaunchEvent(String url, Map<String, String> windowParams)
  {
    JsfInterface.getInstance().getRequestMap().put(DIALOG_LAUNCH, url);
  }

  /**
   * Closes the current dialog window: {@link #DIALOG_RETURN} is set in the request map.
   */
  public void returnFromDialog(Object returnValue, Map<String, Object> returnValues)
  {
    JsfInterface.getInstance().getRequestMap().put(DIALOG_RETURN, Boolean.TRUE);
  }

  /**
   * Does nothing: plain JSF has no return listeners to deliver a return event to. The
   * calling page shows what the dialog handed back when it is shown again.
   */
  public void queueReturnEvent(Object returnValue, Map<String, Object> returnValues)
  {
  }

  private static final AdfvInterface INSTANCE = new AdfvInterface();
  private static final String URL_WINDOW_MODE = "url";
  private static final String DIALOG_OUTCOME_PREFIX = "dialog:";
  private static final List<String> INTERNAL_RESOURCES =
    Arrays.asList(AdfcPhaseListener.TASK_FLOW_RESOURCE, UrlParams.TASK_FLOW_RETURN_RESOURCE,
                  UrlParams.DIALOG_REQUEST_RESOURCE, UrlParams.LOGIN_SUCCESS);
}
