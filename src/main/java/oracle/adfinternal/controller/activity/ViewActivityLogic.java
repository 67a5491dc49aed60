package oracle.adfinternal.controller.activity;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.internal.security.OperationType;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.train.TrainUtils;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.Utils;

/**
 * Executes view activities: makes the view the current view of the current
 * view port and completes routing.
 * <ul>
 * <li>In a root view port, a view of the unbounded task flow with a bookmark
 * is reached by a redirect to its bookmark URL (the view URL with the
 * evaluated bookmark url-parameters); the view port is told that a bookmark
 * redirect is outstanding, so that the redirected request does not apply the
 * bookmark again.</li>
 * <li>A view marked redirect is reached through the view port's redirect: a
 * root view port redirects to the view, a region shows the view and
 * redirects to the page that holds it (with the state token).</li>
 * <li>Otherwise the view is set, which creates the JSF view to render.</li>
 * </ul>
 * A view that is a stop of the current train becomes its current stop.
 * The current user must have the VIEW permission on the view activity.
 */
public class ViewActivityLogic extends ActivityLogicImpl
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(ViewActivityLogic.class);

  /**
   * Shows the view.
   * @param metadata a View
   */
  public void execute(AdfcContext adfcContext, RoutingState routingState, Object metadata)
  {
    View view = (View)metadata;
    ActivityId viewActivityId = routingState.getCurrentActivity();

    AuthorizationEnforcer.checkPermission(viewActivityId, OperationType.VIEW);

    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    Bookmark bookmark = view.getBookmark();
    if (viewPort.isRootViewPort() && (bookmark != null) &&
        (viewActivityId.getTaskFlowId() == null))
    {
      Map<String, Object> params = UrlViewActivityLogic.evaluateUrlParameters(
        bookmark.getUrlParameters(), "bookmark url-parameter of view activity " + viewActivityId);
      String url;
      try
      {
        url = UrlParams.encodeBookmarkUrl(viewActivityId, params);
      }
      catch (UnsupportedEncodingException e)
      {
        throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_ENCODE_FAILED, e,
                                                       viewActivityId.getViewId());
      }
      if (LOG.isFine())
      {
        LOG.fine(String.format("ADFc: redirecting to bookmark URL %s of view activity %s.",
                               url, viewActivityId));
      }
      viewPort.setViewReachedInPageFlow(true);
      viewPort.setBookmarkRedirectOutstanding(true);
      // the redirect GET must come back to this window's state to see the outstanding redirect
      viewPort.redirectToUrl(JsfInterface.getInstance().getExternalContext()
        .encodeRedirectURL(url, Collections.<String, List<String>>emptyMap()));
    }
    else if (view.isRedirect())
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: redirecting to view activity " + viewActivityId);
      }
      viewPort.setViewReachedInPageFlow(true);
      viewPort.redirect(adfcContext, viewActivityId);
    }
    else
    {
      viewPort.setViewActivityId(adfcContext, viewActivityId);
      viewPort.setViewReachedInPageFlow(true);
    }
    TrainModel train = TrainUtils.findCurrentTrainModel();
    if (train != null)
      train.setCurrentTrainStop(viewActivityId);
    completeRouting(routingState);
  }

  /**
   * Dereferences the bookmark of a view requested by a non-postback request: the value of
   * each of its url-parameters found in the request is converted by the parameter's
   * converter and set through the parameter's value expression, then the bookmark method
   * is invoked.
   */
  public static void dereferenceBookmark(Bookmark bookmark)
  {
    Map<String, String> requestParams = JsfInterface.getInstance().getRequestParameterMap();
    ELInterface el = ELInterface.getInstance();
    for (UrlParameter param: bookmark.getUrlParameters().values())
    {
      String value = requestParams.get(param.getName());
      if (value != null)
        el.setExpression(param.getValueExpression(),
                         UrlParams.convertParameterToObject(value, param));
    }
    if (bookmark.getMethod() != null)
      el.invokeMethod(bookmark.getMethod(), null, null, "bookmark method", null);
  }
}
