/*
 * Stand-in for ADF Faces' dialog service (which opens the windows of dialogs and closes them
 * when they return), as a phase listener before Render Response:
 * - when the controller queued the launch of a dialog window (AdfvInterface.DIALOG_LAUNCH),
 *   the page links to the dialog's URL (the URL the controller gave, with the caller's state
 *   token but no window id, so that the dialog gets a window of its own) and opens it:
 *   the dialog "window" is another browser page;
 * - when a dialog returned and is to be closed (AdfvInterface.DIALOG_RETURN), the dialog's
 *   page is replaced by one that closes the window and reloads the calling page, which
 *   then shows what the dialog handed back; the close of the dialog's window is reported
 *   to the controller (ControllerState.windowClosed).
 */
package oracle.adf.view.rich.context;

import java.io.IOException;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.component.html.HtmlOutputText;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.ClientWindow;

import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.AdfvInterface;

public class DialogService implements PhaseListener
{
  public PhaseId getPhaseId()
  {
    return PhaseId.RENDER_RESPONSE;
  }

  public void beforePhase(PhaseEvent event)
  {
    FacesContext fc = event.getFacesContext();
    Map<String, Object> requestMap = fc.getExternalContext().getRequestMap();
    String launch = (String)requestMap.get(AdfvInterface.DIALOG_LAUNCH);
    if (requestMap.containsKey(AdfvInterface.DIALOG_RETURN))
    {
      closeWindow(fc);
      AdfcContext adfcContext = AdfcContext.getCurrentInstance();
      String windowId = AdfvInterface.getInstance().getCurrentWindowId();
      adfcContext.getControllerState().windowClosed(adfcContext, windowId);
    }
    else if (launch != null && fc.getViewRoot() != null)
    {
      String url = getDialogUrl(fc, launch);
      HtmlOutputText link = new HtmlOutputText();
      link.setTransient(true);
      link.setEscape(false);
      link.setValue("<a id=\"adfDialog\" target=\"_blank\" href=\"" + url.replace("&", "&amp;") +
                    "\">Open the dialog</a><script>window.open(" +
                    "document.getElementById('adfDialog').href, '_blank');</script>");
      fc.getViewRoot().addComponentResource(fc, link, "body");
    }
  }

  public void afterPhase(PhaseEvent event)
  {
  }

  /**
   * @return the action URL of the dialog's view id, with the state token of the current
   *         page and without the id of the current window
   */
  private static String getDialogUrl(FacesContext fc, String viewId)
  {
    ExternalContext ec = fc.getExternalContext();
    ClientWindow window = ec.getClientWindow();
    if (window != null)
      window.disableClientWindowRenderMode(fc);
    try
    {
      return ec.encodeActionURL(fc.getApplication().getViewHandler().getActionURL(fc, viewId));
    }
    finally
    {
      if (window != null)
        window.enableClientWindowRenderMode(fc);
    }
  }

  private static void closeWindow(FacesContext fc)
  {
    ExternalContext ec = fc.getExternalContext();
    ec.setResponseContentType("text/html;charset=UTF-8");
    try
    {
      ec.getResponseOutputWriter().write(
        "<!DOCTYPE html>\n<html><head><title>Dialog closed</title></head><body>" +
        "<h1>Dialog closed</h1><script>if (window.opener) " +
        "window.opener.location.replace(window.opener.location.href); window.close();" +
        "</script></body></html>\n");
    }
    catch (IOException e)
    {
      throw new FacesException(e);
    }
    fc.responseComplete();
  }

}
