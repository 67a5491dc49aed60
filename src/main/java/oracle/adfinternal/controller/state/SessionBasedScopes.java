package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionBindingEvent;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.ControllerSessionBindingListener;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Holds the session-based scopes (page flow scopes and view scopes) of a session, by
 * session key. It is kept in the session under "oracle.adf.controller.sessionBasedScopes",
 * apart from the ControllerState, so that it can be replicated on its own when a scope
 * changed. When it is unbound from the session (the session ends), the scopes are
 * cleared.
 */
public class SessionBasedScopes implements Serializable, ControllerSessionBindingListener
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(SessionBasedScopes.class);

  /**
   * Adds a scope under its session key, replacing any scope with the same key.
   */
  public void addScope(SessionBasedScopeMap scope)
  {
    mScopes.put(scope.getSessionKey(), scope);
  }

  /**
   * @return the scope with the given session key, or null
   */
  public SessionBasedScopeMap getScope(String sessionKey)
  {
    return (sessionKey == null) ? null : mScopes.get(sessionKey);
  }

  /**
   * Removes the scope with the given session key, if any.
   */
  public void removeScope(String sessionKey)
  {
    if (sessionKey != null)
    {
      mScopes.remove(sessionKey);
    }
  }

  /**
   * Removes the given scope, if it is the one held under its session key; does nothing
   * for null.
   */
  public void removeScope(final SessionBasedScopeMap scope)
  {
    if (scope != null)
    {
      mScopes.computeIfPresent(scope.getSessionKey(),
                               (key, held) -> (held == scope) ? null : held);
    }
  }

  @Override
  public void ignoreBindingEvents(boolean ignore)
  {
    mIgnoreBindingEvents = ignore;
  }

  public void valueBound(HttpSessionBindingEvent event)
  {
  }

  /**
   * Clears the scopes when the object is removed from the session, unless binding
   * events are being ignored.
   */
  public void valueUnbound(HttpSessionBindingEvent event)
  {
    if (mIgnoreBindingEvents)
    {
      return;
    }
    if (LOG.isFine())
    {
      LOG.fine("ADFc: session-based scopes unbound from the session, clearing " +
               mScopes.size() + " scopes");
    }
    for (SessionBasedScopeMap scope : mScopes.values())
    {
      scope.clearEndOfSession();
    }
    mScopes.clear();
  }

  private final Map<String, SessionBasedScopeMap> mScopes =
    new ConcurrentHashMap<String, SessionBasedScopeMap>(16, 0.75f, 2);

  private transient boolean mIgnoreBindingEvents = false;
}
