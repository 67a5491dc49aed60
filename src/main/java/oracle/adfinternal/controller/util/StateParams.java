package oracle.adfinternal.controller.util;

import java.util.Collections;
import java.util.List;

/**
 * Names of the controller's objects kept in the HTTP session.
 */
public final class StateParams
{
  private StateParams()
  {
  }

  /**
   * Returns the session keys of the controller objects that are put back into the
   * session at the end of a request to have them replicated (adf-scope-ha-support).
   * The session-based scopes are not in this list: they are put back separately, when
   * they are dirty.
   */
  public static Iterable<String> getReplicatedSessionObjectKeys()
  {
    return REPLICATED_SESSION_OBJECT_KEYS;
  }

  private static final List<String> REPLICATED_SESSION_OBJECT_KEYS =
    Collections.singletonList("oracle.adf.controller.controllerState");
}
