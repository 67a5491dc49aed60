package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 * A navigation held back until the user confirms that unsaved data may be left: the
 * view port, the activity navigated from and the action and outcome to route again.
 * The pending token is kept in the session under
 * "oracle.adf.controller.navigationConfirmationToken"; only the latest one is kept.
 */
public class NavigationConfirmationToken implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * @param viewPortId the view port of the navigation
   * @param submittedActivity the activity navigated from
   * @param fromAction the action of the navigation
   * @param outcome the outcome of the navigation
   */
  public NavigationConfirmationToken(String viewPortId, ActivityId submittedActivity,
                                     String fromAction, String outcome)
  {
    mViewPortId = viewPortId;
    mSubmittedActivity = submittedActivity;
    mFromAction = fromAction;
    mOutcome = outcome;
  }

  /**
   * Keeps the token in the session as the pending navigation confirmation.
   * @return the token string that identifies the navigation
   */
  public static String putNavigationConfirmationToken(AdfcContext adfcContext,
                                                      NavigationConfirmationToken token)
  {
    token.mToken = adfcContext.getControllerState().newIdToken();
    Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();
    sessionMap.put(SESSION_KEY, token);
    return token.mToken;
  }

  @Override
  public String toString()
  {
    return "NavigationConfirmationToken[" + mToken + ": viewPort=" + mViewPortId +
      ", activity=" + mSubmittedActivity + ", fromAction=" + mFromAction + ", outcome=" +
      mOutcome + "]";
  }

  private static final String SESSION_KEY = "oracle.adf.controller.navigationConfirmationToken";

  private final String mViewPortId;
  private final ActivityId mSubmittedActivity;
  private final String mFromAction;
  private final String mOutcome;
  private String mToken;
}
