package oracle.adfinternal.controller.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.state.AdfcContext;

/**
 * Recognizes the special outcomes that the control flow engine routes without
 * control flow rules.
 * <ul>
 * <li><b>Activity request</b>: <code>adf.activity:&lt;activity&gt;</code> routes
 * straight to an activity. <code>&lt;activity&gt;</code> is either the local id
 * of an activity of the current task flow (the task flow on top of the current
 * view port's page flow stack; the unbounded task flow when there is none),
 * e.g. <code>adf.activity:step2</code>, or a qualified id in the form of
 * {@link ActivityId#toString()}, <code>&lt;document&gt;#&lt;taskFlow&gt;:&lt;activity&gt;</code>,
 * e.g. <code>adf.activity:/WEB-INF/flows/order.xml#order:step2</code>.</li>
 * <li><b>Redirect request</b>: <code>adf.redirect:&lt;url&gt;</code> redirects the
 * browser to a URL. A URL with a scheme is used as it is, a URL starting with
 * "/" is relative to the web application's context root, any other URL is
 * relative to the current view, e.g. <code>adf.redirect:/faces/help.xhtml</code>.
 * The engine routes it to an activity with the id {@link #REDIRECT_REQUEST_ID}.</li>
 * </ul>
 * All methods accept a null outcome.
 */
public final class OutcomeUtils
{
  /** Prefix of activity request outcomes. */
  public static final String ACTIVITY_REQUEST_PREFIX = "adf.activity:";

  /** Prefix of redirect request outcomes. */
  public static final String REDIRECT_REQUEST_PREFIX = "adf.redirect:";

  /**
   * The id the engine routes a redirect request to. No metadata activity has
   * it: its activity is built from the outcome.
   */
  public static final ActivityId REDIRECT_REQUEST_ID = new ActivityId(null, "#adf.redirect");

  /** "document#taskFlow:activity": the task flow id and the activity's local id. */
  private static final Pattern QUALIFIED_ACTIVITY = Pattern.compile("(.+#.+):([^:]+)");

  private OutcomeUtils()
  {
  }

  /**
   * @return true if the outcome is a well formed activity request
   */
  public static boolean isActivityRequest(String outcome)
  {
    return getRequestedActivityId(outcome) != null;
  }

  /**
   * @return the activity an activity request outcome names, or null if the
   *         outcome is not a well formed activity request
   */
  public static ActivityId getRequestedActivityId(String outcome)
  {
    String activity = getRequestPart(outcome, ACTIVITY_REQUEST_PREFIX);
    if (activity == null)
    {
      return null;
    }
    if (activity.indexOf('#') < 0)
    {
      return new ActivityId(AdfcContext.getCurrentInstance().getCurrentTaskFlowId(), activity);
    }
    Matcher qualified = QUALIFIED_ACTIVITY.matcher(activity);
    return qualified.matches() ?
      new ActivityId(TaskFlowId.parse(qualified.group(1)), qualified.group(2)) : null;
  }

  /**
   * @return true if the outcome is a redirect request with a URL
   */
  public static boolean isRedirectRequest(String outcome)
  {
    return getRequestPart(outcome, REDIRECT_REQUEST_PREFIX) != null;
  }

  /**
   * Returns the absolute URL a redirect request outcome asks for.
   * @param adfcContext the current context, used to resolve URLs relative to
   *        the current view
   * @param outcome the outcome
   * @return the URL, or null if the outcome is not a well formed redirect
   *         request
   */
  public static String getRequestedUrl(AdfcContext adfcContext, String outcome)
  {
    String url = getRequestPart(outcome, REDIRECT_REQUEST_PREFIX);
    if (url == null)
    {
      return null;
    }
    return toAbsoluteUrl(adfcContext, url);
  }

  /**
   * Makes a URL absolute: a URL with a scheme (or a network-path reference
   * "//host/...") is returned as it is, "/..." is resolved against the web
   * application's context root and anything else against the current view
   * (against the context root when there is no view).
   * @param adfcContext the current context
   * @param url the URL, not null
   * @return the absolute URL
   */
  public static String toAbsoluteUrl(AdfcContext adfcContext, String url)
  {
    if (url.startsWith("//") || url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*"))
    {
      return url;
    }
    if (url.startsWith("/"))
    {
      return UrlParams.contextRelativeToAbsoluteUrl(url);
    }
    if (JsfInterface.getInstance().getRootViewId() == null)
    {
      return UrlParams.contextRelativeToAbsoluteUrl("/" + url);
    }
    return UrlParams.pageRelativeToAbsoluteUrl(adfcContext, url);
  }

  /**
   * @return the trimmed text after the prefix, or null if the outcome does not
   *         start with the prefix or nothing follows it
   */
  private static String getRequestPart(String outcome, String prefix)
  {
    if ((outcome == null) || !outcome.startsWith(prefix))
    {
      return null;
    }
    String part = outcome.substring(prefix.length()).trim();
    return (part.length() == 0) ? null : part;
  }
}
