package oracle.adfinternal.controller.util;

import javax.servlet.http.HttpSessionBindingListener;

/**
 * A controller object kept in the HTTP session that is told when it is bound to or
 * unbound from the session, and that can be asked to ignore these events for a while
 * (for example while it is put back into the session to have it replicated).
 */
public interface ControllerSessionBindingListener extends HttpSessionBindingListener
{
  /**
   * @param ignore true to ignore the binding events until called again with false
   */
  void ignoreBindingEvents(boolean ignore);
}
