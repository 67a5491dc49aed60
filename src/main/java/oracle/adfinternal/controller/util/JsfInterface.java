package oracle.adfinternal.controller.util;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The controller's access to JSF. Each accessor works on the ExternalContext attached to the
 * current thread, if any, else on the current FacesContext's. Outside a request the map
 * accessors return null.
 */
public final class JsfInterface
{
  private JsfInterface()
  {
  }

  public static JsfInterface getInstance()
  {
    return INSTANCE;
  }

  /**
   * Makes the controller work on the given ExternalContext on this thread until
   * {@link #removeExternalContextFromThread()} is called.
   */
  public void attachExternalContextToThread(ExternalContext ec)
  {
    sAttached.get().push(ec);
  }

  public void removeExternalContextFromThread()
  {
    Deque<ExternalContext> attached = sAttached.get();
    if (!attached.isEmpty())
      attached.pop();
  }

  public boolean isFacesContextPresent()
  {
    return !sAttached.get().isEmpty() || FacesContext.getCurrentInstance() != null;
  }

  public ExternalContext getExternalContext()
  {
    Deque<ExternalContext> attached = sAttached.get();
    if (!attached.isEmpty())
      return attached.peek();
    FacesContext fc = FacesContext.getCurrentInstance();
    return (fc == null) ? null : fc.getExternalContext();
  }

  public Map<String, Object> getRequestMap()
  {
    ExternalContext ec = getExternalContext();
    return (ec == null) ? null : ec.getRequestMap();
  }

  public Map<String, Object> getSessionMap()
  {
    ExternalContext ec = getExternalContext();
    return (ec == null) ? null : ec.getSessionMap();
  }

  public Map<String, Object> getApplicationMap()
  {
    ExternalContext ec = getExternalContext();
    return (ec == null) ? null : ec.getApplicationMap();
  }

  public Map<String, String> getRequestParameterMap()
  {
    ExternalContext ec = getExternalContext();
    return (ec == null) ? Collections.<String, String>emptyMap() : ec.getRequestParameterMap();
  }

  /**
   * @return the User-Agent header of the request
   */
  public Object getAgent()
  {
    return getExternalContext().getRequestHeaderMap().get("User-Agent");
  }

  public String getSessionID()
  {
    return getExternalContext().getSessionId(false);
  }

  public boolean isNewSession()
  {
    HttpSession session = (HttpSession)getExternalContext().getSession(false);
    return (session != null) && session.isNew();
  }

  /**
   * @return the view id of the current JSF view, or null if there is no view yet
   */
  public String getRootViewId()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    UIViewRoot root = (fc == null) ? null : fc.getViewRoot();
    return (root == null) ? null : root.getViewId();
  }

  /**
   * Makes a new JSF view of the given id the current view, to be rendered in this request.
   */
  public void setRootViewId(String viewId)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    UIViewRoot root = fc.getApplication().getViewHandler().createView(fc, viewId);
    fc.setViewRoot(root);
    if (fc.getPartialViewContext().isAjaxRequest())
      fc.getPartialViewContext().setRenderAll(true);
    fc.renderResponse();
  }

  /**
   * Redirects the browser to the given view and ends the response.
   */
  public void redirectToViewId(String viewId)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    ViewHandler vh = fc.getApplication().getViewHandler();
    redirectToUrl(vh.getRedirectURL(fc, viewId, Collections.<String, List<String>>emptyMap(), false));
  }

  /**
   * Redirects the browser to the given URL and ends the response.
   */
  public void redirectToUrl(String url)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    try
    {
      fc.getExternalContext().redirect(url);
    }
    catch (IOException e)
    {
      throw new FacesException(e);
    }
    fc.responseComplete();
  }

  /**
   * @return the URL of the view, with no controller state token
   */
  public String getActionURL(String viewId)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    return fc.getApplication().getViewHandler().getActionURL(fc, viewId);
  }

  public String getAbsoluteActionURL(String viewId)
  {
    return getProtocolHostAndPort() + getActionURL(viewId);
  }

  /**
   * @return "scheme://host:port" of the request, always with the port
   */
  public String getProtocolHostAndPort()
  {
    ExternalContext ec = getExternalContext();
    return ec.getRequestScheme() + "://" + ec.getRequestServerName() + ":" +
      ec.getRequestServerPort();
  }

  public String getWebContextPath()
  {
    return getExternalContext().getRequestContextPath();
  }

  public String getRequestHost()
  {
    return getExternalContext().getRequestServerName();
  }

  public int getRequestPort()
  {
    return getExternalContext().getRequestServerPort();
  }

  public String getRequestServletPath()
  {
    return getExternalContext().getRequestServletPath();
  }

  public void responseComplete()
  {
    FacesContext.getCurrentInstance().responseComplete();
  }

  public boolean getResponseComplete()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    return (fc != null) && fc.getResponseComplete();
  }

  /**
   * Sends an HTTP error and ends the response.
   */
  public void sendResponseError(int status)
  {
    try
    {
      getExternalContext().responseSendError(status, null);
    }
    catch (IOException e)
    {
      throw new FacesException(e);
    }
    responseComplete();
  }

  public void sendUnauthorizedResponse()
    throws IOException
  {
    getExternalContext().responseSendError(HttpServletResponse.SC_UNAUTHORIZED, null);
    responseComplete();
  }

  private static final JsfInterface INSTANCE = new JsfInterface();
  private static final ThreadLocal<Deque<ExternalContext>> sAttached =
    ThreadLocal.withInitial(ArrayDeque::new);
}
