package oracle.adfinternal.controller.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.UrlParameterConverter;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Converter;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.application.InvokeTaskFlowException;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;

/**
 * Utility class to handle URL request parameters required by the Controller.
 */
public final class UrlParams
{
  private UrlParams()
  {
  }

  /* Request parameter names */
  public final static String TASK_FLOW_RETURN_RESOURCE  = "/adf.task-flow-return";
  public final static String LOGIN_SUCCESS          = "/adf.login-success";

  // Deprecated parameter names, still accepted as fallbacks for adf.tfId and adf.tfDoc.
  private static final String ID_DEPRECATED             = "_id";
  public static final String DOCUMENT_DEPRECATED       = "_document";

  public static final String SAVE_POINT_ID_DEPRECATED  = "_save-point-id";

  /* Regular params */
  public final static String RETURN_URL         = "_task-flow-return";
  public final static String OUTCOME           = "_task-flow-outcome";

  /** Encoding to use when encoding URL parameter values. */
  public final static String ENCODING = "UTF-8";

  private static final ADFLogger LOG = LogUtils.createADFLogger(UrlParams.class);

  /**
   * Adds an encoded set of task flow ID parameters onto the given URL.
   *
   * @param taskFlowId     TaskFlowId indicating the task flow to encode parameters for.
   */
  public static String encodeAndAppendTaskFlowId(
    String url,
    TaskFlowId taskFlowId) throws UnsupportedEncodingException
  {
    // Both parameters are appended without removing any already on the URL, so calling this twice
    // leaves duplicates.
    String result = addUrlParam(url, "adf.tfDoc", taskFlowId.getDocumentName());
    result = addUrlParam(result, "adf.tfId", taskFlowId.getLocalTaskFlowId());
    return result;
  }

  public static class TaskFlowInfo
  {
    private TaskFlowId mTaskFlowId;
    private String mReturnUrl;
    private String mOutcome;
    private Map<String, Object> mParams;

    public TaskFlowId getTaskFlowId()
    {
      return mTaskFlowId;
    }
    void setTaskFlowId(TaskFlowId taskFlowId)
    {
      mTaskFlowId = taskFlowId;
    }
    public String getReturnUrl()
    {
      return mReturnUrl;
    }
    void setReturnUrl(String returnUrl)
    {
      mReturnUrl = returnUrl;
    }
    public String getOutcome()
    {
      return mOutcome;
    }
    void setOutcome(String outcome)
    {
      mOutcome = outcome;
    }
    public Map<String, Object> getParams()
    {
      return mParams;
    }
    void setParams(Map<String, Object> params)
    {
      mParams = params;
    }
  }

  /**
   * Both the id and the document are required. The id is checked first, so a request missing both
   * reports TASKFLOW_ID_NOT_FOUND. A value that is not a String fails the cast.
   */
  public static TaskFlowInfo getTaskFlowInfo(Map<String, Object> requestParams)
  {
    TaskFlowInfo info = new TaskFlowInfo();

    String taskFlowId;

    taskFlowId = (String)requestParams.get("adf.tfId");
    if (taskFlowId == null)
    {
      taskFlowId = (String)requestParams.get(ID_DEPRECATED);

      if (taskFlowId == null)
      {
        // If there's no adf.tfId parameter, we'll have to throw an exception because
        // we won't be able to find the correct deployed task flow.
        JsfInterface.getInstance().responseComplete();
        throw new InvokeTaskFlowException(ExceptionKey.TASKFLOW_ID_NOT_FOUND);
      }
    }

    String documentName = (String)requestParams.get("adf.tfDoc");
    if (documentName == null)
    {
      documentName = (String)requestParams.get(DOCUMENT_DEPRECATED);
      if (documentName == null)
      {
        // If there's no adf.tfDoc parameter, we'll have to throw an exception because
        // we won't be able to find the correct task flow document from which to initiate
        // the task flow.
        JsfInterface.getInstance().responseComplete();
        throw new InvokeTaskFlowException(ExceptionKey.TASKFLOW_DOCUMENT_NOT_FOUND);
      }
    }

    info.setTaskFlowId(new TaskFlowId(documentName, taskFlowId));

    String returnUrl = (String)requestParams.get(RETURN_URL);
    // Return URL and outcome are optional and stay null when absent.
    info.setReturnUrl(returnUrl);

    String outcome = (String)requestParams.get(OUTCOME);

    info.setOutcome(outcome);

    // The request map itself is kept, not copied, and still holds the adf.tfId and adf.tfDoc
    // entries.
    info.setParams(requestParams);

    return info;
  }


  public final static String CONTROLLER_STATE_INSTANCE = "_adf.ctrl-state";

  /** Reserved parameter used by the dialog framework. */
  public static final String DIALOG_FLAG                = "_adf.dialog";

  /** Reserved parameter. */
  public static final String NO_NEW_WINDOW_REDIRECT       = "_adf.no-new-window-redirect";

  /** Reserved parameter used by the dialog framework URL. */
  public static final String DIALOG_REQUEST_RESOURCE      = "/adf.dialog-request";

  public final static String AUTHENTICATION = "_adf.authenticate";

  public final static String ENCODE_FLAG = "oracle.adf.controller.URL_PARAM_ENCODE_OFF";

  /** The set of reserved URL parameter names needed in encodeBookmark. */
  @CodeSharingSafe("MutableStaticField") // $CSAnnotator-ok$ - immutable
  private static final Set<String> sReservedUrlParamNames;
  /**
   * Built once and wrapped unmodifiable, so the shared static set cannot change after class
   * initialisation. NO_NEW_WINDOW_REDIRECT is not in it, so encodeBookmarkUrl does not skip that
   * name.
   */
  static
  {
    String[] names = new String[] { CONTROLLER_STATE_INSTANCE, DIALOG_FLAG, AUTHENTICATION };
    sReservedUrlParamNames = Collections.unmodifiableSet(
                                          new HashSet<String>(Arrays.asList(names)));
  }

  /**
   * Encodes and returns a String that represents a bookmarkable URL for the
   * given view activity and related request parameters.
   * @param viewActivityId   The id of the target view activity.
   * @param params           An optional collection of request parameters to add at the
   *                         end of the bookmarkable URL.
   */
  public static String encodeBookmarkUrl(
    ActivityId viewActivityId,
    Map<String, Object> params
    ) throws UnsupportedEncodingException
  {
    String viewId = viewActivityId.getViewId();

    String bookmarkUrl = JsfInterface.getInstance().getActionURL(viewId);

    // Add in all request parameters to URL.
    bookmarkUrl = encodeBookmarkUrl(
      bookmarkUrl,
      params
    );

    return bookmarkUrl;
  }

  /**
   * Adds an encoded set of parameters onto the given URL.
   * This method is used to add the given parameters into a base bookmarkableUrl.
   * Reserved parameter names and null values are skipped.
   * @param bookmarkableUrl  The base bookmarkable URL.
   * @param params           Map containing the extra set of parameters on the URL.
   */
  public static String encodeBookmarkUrl(
    String bookmarkableUrl,
    Map<String, ? extends Object> params
    ) throws UnsupportedEncodingException
  {
    String result = bookmarkableUrl;
    if (params != null)
    {
      String name;
      Object value;
      // Parameters are appended in the map's iteration order.
      for (Map.Entry<String, ? extends Object> e : params.entrySet())
      {
        name = e.getKey();
        if (!sReservedUrlParamNames.contains(name) )
        {
          value = e.getValue();
          if (value != null)
          {
            // Removing first keeps a name that already sits on the base URL from appearing twice.
            // Only its first occurrence is removed.
            result = removeUrlParam(result, name);
            result = addUrlParam(result, name, value);
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns the absolute URL for the given viewId, without any query string.
   */
  public static String getAbsoluteViewUrl(String viewId)
  {
    String url = null;
    if (viewId != null)
    {
      url = JsfInterface.getInstance().getAbsoluteActionURL(viewId);
      int index = url.indexOf('?');
      // Drops the query string. A null viewId returns null without calling JSF.
      if (index > 0)
        url = url.substring(0, index);
    }
    return url;
  }

  /**
   * Converts the task-flow or view relative URL to an absolute URL
   * @param adfcContext the adfc state stack
   * @param url the task-flow or view relative url
   * @return an absolute URL
   */
  public static String pageRelativeToAbsoluteUrl(
    AdfcContext adfcContext,
    String url)
  {
    JsfInterface jsf = JsfInterface.getInstance();

    // compute the root view id from the current view id
    //
    String currentViewId = jsf.getRootViewId();
    String prefixPath =   "/";
    int lastIndex = currentViewId.lastIndexOf('/');
    // Only a view inside a folder contributes its folder. For example, root view
    // "/flows/page.jspx", servlet path "/faces" and url "next.jspx" give "/faces/flows/next.jspx"
    // before the context path and host are added.
    if (lastIndex > 0)
    {
      prefixPath = currentViewId.substring(0, lastIndex);
    }

    String servletPath = adfcContext.getRequestState().getServletPath();

    String result = new StringBuilder(servletPath).append(prefixPath)
                                       .append("/").append(url)   .toString();

    // converting root-view-id-relative to absolute url
    result = UrlParams.contextRelativeToAbsoluteUrl(result);

    return result;
  }

  /**
   * Converts the context-relative URL to an absolute URL
   * @param url the context-relative URL
   * @return an absolute URL
   */
  public static String contextRelativeToAbsoluteUrl(String url)
  {
    String contextPath = JsfInterface.getInstance().getExternalContext().getRequestContextPath();

    // The context path is prepended as is, so url must start with "/".
    String result = contextPath + url;

    // converting context-relative to server-relative url
    result = serverRelativeToAbsoluteUrl(result);

    return result;
  }

  /**
   * Converts the server-relative URL to an absolute URL
   * @param url the server-relative URL
   * @return an absolute URL
   */
  public static String serverRelativeToAbsoluteUrl(String url)
  {
    String protocolHostPort = JsfInterface.getInstance().getProtocolHostAndPort();

    url = protocolHostPort + url;

    return url;
  }
  /**
   * Returns true if the URL points to the current web application
   * (same context path, host and port as the current request).
   * @param url The url to be tested.
   */
  public static boolean isUrlToCurrentWebApp(String url) throws MalformedURLException
  {
    boolean result = false;
    if (url != null)
    {
      // java.net.URL requires a protocol, so a relative URL throws MalformedURLException here
      // rather than returning false.
      URL testUrl = new URL(url);
      JsfInterface jsf = JsfInterface.getInstance();

      // First check the webContextPath in the URL against the original request URL.
      String currentContextPath = jsf.getWebContextPath();
      String testPath = testUrl.getPath();

      // The context path only has to be a prefix of the tested path.
      if (currentContextPath != null && testPath.indexOf(currentContextPath) == 0)
      {
        // URL and request context paths match.  Check the host.
        String currentHost = jsf.getRequestHost();
        String testHost = testUrl.getHost();

        if (currentHost != null && currentHost.equals(testHost))
        {
          // Hosts match.  Check the port.
          int currentPort = jsf.getRequestPort();
          // A URL with no explicit port reports -1, so the protocol's default port is compared
          // instead, e.g. 80 for http.
          int testPort = (testUrl.getPort() < 0) ? testUrl.getDefaultPort() : testUrl.getPort();

          if (currentPort == testPort)
          {
            // If ports also match, we have a true match
            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns true if the URL is for the current task flow.
   * @param taskFlowId The task flow to be tested.
   * @param url The url to be tested.
   */
  public static boolean isUrlToCurrentTaskFlow(
    TaskFlowId taskFlowId,
    String url
  ) throws MalformedURLException
  {
    // Example: context "/app", servlet path "/faces" and URL path "/app/faces/my-flow/x" reduce to
    // "my-flow/x", which matches local task flow id "my-flow" as a prefix. A null url or
    // taskFlowId gives false.
    boolean result = false;
    if (url != null)
    {
      URL testUrl = new URL(url);
      String testPath = testUrl.getPath();
      JsfInterface jsf = JsfInterface.getInstance();
      String contextPath = jsf.getWebContextPath();

      // URL test path must start with the webContextPath.
      if (contextPath != null && testPath.indexOf(contextPath) == 0)
      {
        // Remove the contextPath from the testPath.  Do not remove entire string; leave trailing "/"!
        if (!contextPath.equals("/"))
          testPath = testPath.substring(contextPath.length());

        // Now check for the servlet path, if any
        String servletPath = jsf.getRequestServletPath();
        if (servletPath != null && testPath.indexOf(servletPath) == 0)
        {
          // Remove the servlet path from the testPath.  Do not remove entire string; leave trailing "/"!
          if (!servletPath.equals("/"))
            testPath = testPath.substring(servletPath.length());

          // Now remove the leading "/", if any
          if (testPath.startsWith("/"))
            testPath = testPath.substring(1);

          if (taskFlowId != null)
          {
            String tfPath = taskFlowId.getLocalTaskFlowId();
            // The remaining path must start with the task flow's local id.
            if (testPath.indexOf(tfPath) == 0)
              result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Adds an encoded name-value pair as an additional request parameter on the given url.
   * @param url              The url to add the name-value pair request parameter to.
   * @param name             The name of the parameter.
   * @param value            The value of the parameter.
   */
  public static String addUrlParam(
    String url,
    String name,
    Object value) throws UnsupportedEncodingException
  {
    StringBuilder builder = new StringBuilder(url);

    // Get the delimeter (? or &) for this parameter.  Will be '?' if the url currently has
    // no parameters to start with and therefore is the first parameter being added.
    // Otherwise it will be '&'.
    char delim = '&';
    if (url.indexOf('?') < 0)
      delim = '?';
    builder.append(delim);

    // The name is appended without encoding. Only the value goes through URLEncoder.
    builder.append(name);
    builder.append('=');

    // A null value still adds the name, as "name=" with an empty value.
    if (value != null)
    {
      String encodedValue = URLEncoder.encode(value.toString(), ENCODING);
      builder.append(encodedValue);
    }

    return builder.toString();
  }

  /**
   * Gets the value of the request parameter specified by the given paramName from the given url.
   * @param url              The url that may contain the param.
   * @param paramName        The name of the parameter to get the value for.
   */
  public static String getUrlParamValue(String url, String paramName)
  {
    String result = null;
    if (url != null && paramName != null)
    {
      int startIndex = getParamStartIndex(url, paramName);
      if (startIndex >= 0)
      {
        // The search starts one past the delimiter at startIndex. Otherwise a leading '&' would be
        // found as the end and give an empty substring.
        int endIndex = getParamEndIndex(url, startIndex + 1);
        String value = url.substring(startIndex, endIndex);
        // value still begins with the delimiter. For example, "a?foo=1&f=2" with "f" gives "&f=2"
        // and returns "2". A name with no '=' or an empty value returns null.
        int equalsIndex = value.indexOf('=');
        if (equalsIndex >= 0 && equalsIndex < value.length())
        {
          result = value.substring(equalsIndex + 1);
          if (result.length() == 0)
            result = null;
        }
      }
    }
    return result;
  }

  // get the converted value
  private static Object convertUrlParameter(String value,
                                            String converterEL)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.PARAMETER_CONVERTER);
    Object convertedValue = null;

    // Both a missing expression and a non-UrlParameterConverter result throw a
    // ControllerException.
    if (converterEL != null)
    {
      Object converterObj = ELInterface.getInstance().getExpression(converterEL, "url converter", timer);
      if (converterObj != null && converterObj instanceof UrlParameterConverter)
      {
        UrlParameterConverter converter = (UrlParameterConverter)converterObj;
        convertedValue = converter.getAsObject(value);
      }
      else
      {
        throw Utils.createAndLogControllerException(
          ExceptionKey.INCORRECT_URL_PARAM_CONVERTER_TYPE,
          null, converterEL);
      }
    }
    else
    {
      throw Utils.createAndLogControllerException(
        ExceptionKey.NULL_URL_PARAM_CONVERTER, null);
    }
    return convertedValue;
  }

  /**
   * Convert a runtime value to its String representation.
   * @param value runtime value
   * @param definition definition of converter
   * @return string-value stored as url parameter
   */
  public static String convertParameterToString(Object value,
                                                Converter definition)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.PARAMETER_CONVERTER);
    String result = null;

    // do we have a runtime value
    if (value != null)
    {
      // do we have a converter definition
      if (definition != null)
      {
        String converterExpression = definition.getConverter();
        if (converterExpression != null)
        {
          String msg = null;
          // The description string is built only at FINEST; otherwise null is passed to the
          // evaluator.
          if (LOG.isFinest())
          {
            StringBuilder sb = new StringBuilder("converter defined in ");
            sb.append( definition.getParsingContext().toString());
            msg = sb.toString();
          }

          Object converterObject = ELInterface.getInstance().getExpression(
            converterExpression, msg, timer);

          if (converterObject != null &&
                 converterObject instanceof UrlParameterConverter)
          {
            UrlParameterConverter converter;
            converter = (UrlParameterConverter)converterObject;
            result = converter.getAsString(value);
          }
          else
          {
            // as we changed from EL expression to converter
            LOG.warning("DEPRICATED_URL_PARAMETER_CONVERTER",
                        converterExpression);
            result = value.toString();
          }
        }
        else
        {
          // no converter found, use toString()
          result = value.toString();
        }
      }
      else
      {
        // no converter definition, use toString()
        result = value.toString();
      }
    }
    return result;
  }

  /**
   * Convert a url-parameter (string) value to its runtime representation.
   * @param value url-parameter
   * @param definition converter definition
   * @return runtime-value
   */
   public static Object convertParameterToObject(String value, Converter definition)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.PARAMETER_CONVERTER);
    Object result = null;

    // do we have a runtime representation
    if (value != null)
    {
      // do we have a converter definition
      if (definition != null)
      {
        String converterExpression = definition.getConverter();
        if (converterExpression != null)
        {
          String msg = null;
          if (LOG.isFinest())
          {
            StringBuilder sb = new StringBuilder("converter defined in ");
            sb.append( definition.getParsingContext().toString());
            msg = sb.toString();
          }

          Object converterObject = ELInterface.getInstance().getExpression(
            converterExpression, msg, timer);

          if (converterObject != null &&
                 converterObject instanceof UrlParameterConverter)
          {
            UrlParameterConverter converter;
            converter = (UrlParameterConverter)converterObject;
            result = converter.getAsObject(value);
          }
          else
          {
            // deprecated EL converter
            LOG.warning("DEPRICATED_URL_PARAMETER_CONVERTER",
                        converterExpression);
            result = UrlParams.convertUrlParameter(value, converterExpression);
          }
        }
        else
        {
          result = value;
        }
      }
      else
      {
        result = value;
      }
    }

    return result;
  }

  /**
  * Removes the named parameter from the URL specified.
  *
  * @param url        The URL from which to remove the named parameter.
  * @param paramName  The name of the parameter to remove from the URL.
  */
  public static String removeUrlParam(String url, String paramName)
  {
    // Only the first occurrence of the name is removed.
    String result = url;
    if (url != null && paramName != null)
    {
      int startIndex = getParamStartIndex(url, paramName);
      if (startIndex >= 0)
      {
        int endIndex = getParamEndIndex(url, startIndex + 1);
        String beforeFragment = url.substring(0, startIndex);
        String afterFragment = url.substring(endIndex);
        if (afterFragment.length() > 0)
        {
          // Removing the first parameter must promote the next one's '&' to '?'. For example,
          // "p?a=1&b=2" without "a" gives "p?b=2", and without "b" gives "p?a=1". A lone trailing
          // '&' is dropped.
          if (afterFragment.charAt(0) == '&')
          {
            if (afterFragment.length() > 1)
            {
              if (beforeFragment.indexOf('?') < 0)
                afterFragment = '?' + afterFragment.substring(1);
              else
                afterFragment = '&' + afterFragment.substring(1);
            }
            else
              afterFragment = "";
          }
        }
        result = beforeFragment + afterFragment;
      }
    }
    return result;
  }

  /**
  * Gets the index within the given URL of the start of the given param name.
  * That index is set at the '?' or the '&' before the param name. This method
  * gets called by other methods because it needs to scan fully through the
  * parameter name to make sure the names are equal.
  */
  private static int getParamStartIndex(String url, String name)
  {
    // "?name" is tried once, then each "&name" in turn, skipping matches where name is only a
    // prefix. For example, "a?foo=1&f=2" with "f" rejects "?f" at 1 because 'o' follows, and
    // returns 7. Returns -1 when not found.
    StringBuilder sb = new StringBuilder(1+name.length());
    sb.append('?').append(name);
    int index = url.indexOf(sb.toString());
    if (index < 0 || !isParamNameEnd(url, index + sb.length()))
    {
      sb.setCharAt(0, '&');
      index = url.indexOf(sb.toString());
      while (index >= 0 && !isParamNameEnd(url, index + sb.length()))
        index = url.indexOf(sb.toString(), index + 1);
    }
    return index;
  }

  /**
  * Tells whether the parameter name that ends before the given index of the URL
  * ends there: the URL ends, or a value or the next parameter follows.
  */
  private static boolean isParamNameEnd(String url, int index)
  {
    // The length check comes first so charAt is never called past the end.
    return index == url.length() || url.charAt(index) == '=' || url.charAt(index) == '&';
  }

  /**
  * Gets the index within the given URL where the parameter ends. That index is
  * set to the '&' following the param name and first equals sign. If there is
  * no following ampersand, the end of the line, url.length() is returned. This
  * method uses the given startIndex to at least begin its search for the
  * following ampersand.
  */
  private static int getParamEndIndex(String url, int startIndex)
  {
    int endIndex = url.indexOf('&', startIndex);
    if (endIndex < 0)
      endIndex = url.length();
    return endIndex;
  }

}
