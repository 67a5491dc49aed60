package oracle.adfinternal.controller.activity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.UrlView;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.StateManager;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.OutcomeUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.Utils;

/**
 * Executes url-view activities, and the redirect outcomes that the engine
 * turns into url-view activities: redirects the browser to the activity's URL
 * and completes routing.
 * <p>
 * The URL may be an EL expression. A URL with a scheme ("http://...") is used
 * as it is, a URL starting with "/" is relative to the web application's
 * context root, any other URL is relative to the current view. Each
 * url-parameter is evaluated, converted by its converter, if any, and added to
 * the query string; null values are left out. A URL into this web application
 * carries the controller state token, so that the next request continues in
 * the current state.
 */
public class UrlViewActivityLogic extends ActivityLogicImpl
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(UrlViewActivityLogic.class);

  /**
   * Redirects to the URL of the url-view, with its parameters and, for this web
   * application, the state token.
   * @param metadata a UrlView
   * @throws oracle.adf.controller.activity.ActivityLogicException (URL_NULL) if
   *         the URL is missing or evaluates to null
   */
  public void execute(AdfcContext adfcContext, RoutingState routingState, Object metadata)
  {
    UrlView urlView = (UrlView)metadata;
    ActivityId activityId = routingState.getCurrentActivity();
    String url = Utils.getEvaluatedOrStringValue(urlView.getUrl());
    if ((url == null) || (url.trim().length() == 0))
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_NULL, null, activityId);
    }
    url = OutcomeUtils.toAbsoluteUrl(adfcContext, url.trim());
    Map<String, Object> params = evaluateUrlParameters(
      urlView.getUrlParameters(), "url-parameter of url-view activity " + activityId);
    try
    {
      url = UrlParams.encodeBookmarkUrl(url, params);
      if (UrlParams.isUrlToCurrentWebApp(url))
      {
        url = StateManager.getInstance().encodeCurrentStateURL(url, true);
      }
    }
    catch (UnsupportedEncodingException e)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_ENCODE_FAILED, e, url);
    }
    catch (MalformedURLException e)
    {
      // not an http(s) URL of a web application, e.g. "mailto:"
    }

    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: url-view activity %s redirects to %s.", activityId, url));
    }
    adfcContext.getCurrentViewPort().redirectToUrl(url);
    completeRouting(routingState);
  }

  /**
   * Evaluates URL parameters (EL or literal values) and converts each value to
   * its URL form with the parameter's converter, if any.
   * @param urlParameters the parameters by name, may be null
   * @param description describes the owner of the parameters, for the log
   * @return the string values by parameter name, in order; parameters whose
   *         value is null are left out
   */
  static Map<String, Object> evaluateUrlParameters(
    Map<String, ? extends UrlParameter> urlParameters, String description)
  {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    if (urlParameters != null)
    {
      for (UrlParameter param: urlParameters.values())
      {
        Object value = Utils.getEvaluatedOrConvertedValue(param.getValueExpression(),
                                                          String.class, description);
        if (value != null)
        {
          result.put(param.getName(), UrlParams.convertParameterToString(value, param));
        }
      }
    }
    return result;
  }
}
