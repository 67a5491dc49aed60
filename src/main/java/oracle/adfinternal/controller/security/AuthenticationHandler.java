package oracle.adfinternal.controller.security;

import java.io.UnsupportedEncodingException;

import javax.faces.FacesException;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.StateInstance;
import oracle.adfinternal.controller.state.SuspendedState;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;

/**
 * Starts a login through the servlet container. The browser is redirected to the
 * controller's login resource, "/adf.login-success" in the Faces servlet, which the web
 * application protects with a security constraint: the container then asks for the
 * credentials (form or basic login) and, once they are accepted, lets the request reach
 * the resource.
 * <p>
 * With a {@link SuspendedState}, the state is kept in the session and the login URL
 * carries the current state token, so that the request reaching the login resource after
 * the login resumes the suspended navigation. Without one, the login URL carries
 * "_adf.authenticate" (which stops any stale suspended state from being resumed) and,
 * in parameter {@link #SUCCESS_URL_PARAM}, the URL of the current request, where the
 * login resource sends the browser back.
 */
public final class AuthenticationHandler
{
  /** Session key of the suspended state, read back by ControllerState. */
  public static final String SUSPENDED_STATE_KEY = "oracle.adf.controller.suspendedState";

  /** Parameter of the login URL naming the URL to show after a plain login. */
  public static final String SUCCESS_URL_PARAM = "success_url";

  private AuthenticationHandler()
  {
  }

  /**
   * Starts a login, after which the browser comes back to the current request URL.
   * @return false: the response is complete and the request must not go on
   */
  public static boolean authenticate()
  {
    try
    {
      String url = getLoginUrl();
      url = UrlParams.addUrlParam(url, UrlParams.AUTHENTICATION, "true");
      url = UrlParams.addUrlParam(url, SUCCESS_URL_PARAM, getCurrentRequestUrl());
      startLogin(url);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new FacesException(e);
    }
    return false;
  }

  /**
   * Keeps the suspended state in the session and starts a login, after which the
   * suspended work is resumed.
   * @param suspendedState the work to resume once the user has logged in
   * @return false: the response is complete and the request must not go on
   */
  public static boolean authenticate(SuspendedState suspendedState)
  {
    JsfInterface jsf = JsfInterface.getInstance();
    jsf.getSessionMap().put(SUSPENDED_STATE_KEY, suspendedState);
    try
    {
      StateInstance stateInstance =
        AdfcContext.getCurrentInstance().getRequestState().getCurrentStateInstance();
      String url = getLoginUrl();
      if (stateInstance != null)
      {
        url = UrlParams.addUrlParam(url, UrlParams.CONTROLLER_STATE_INSTANCE,
                                    stateInstance.getInstanceId());
      }
      startLogin(url);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new FacesException(e);
    }
    return false;
  }

  private static void startLogin(String url)
  {
    if (LOG.isFine())
    {
      LOG.fine("ADFc: authentication required, redirecting to " + url);
    }
    JsfInterface.getInstance().redirectToUrl(url);
  }

  /**
   * @return the URL of the login resource in the Faces servlet
   */
  private static String getLoginUrl()
  {
    return JsfInterface.getInstance().getActionURL(UrlParams.LOGIN_SUCCESS);
  }

  /**
   * @return the server-relative URL of the current request; the query string is kept
   *         for GET requests only
   */
  private static String getCurrentRequestUrl()
  {
    HttpServletRequest request =
      (HttpServletRequest)JsfInterface.getInstance().getExternalContext().getRequest();
    String query = request.getQueryString();
    return (query != null && "GET".equalsIgnoreCase(request.getMethod())) ?
      request.getRequestURI() + "?" + query : request.getRequestURI();
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AuthenticationHandler.class);
}
