package oracle.adf.controller.binding;

import oracle.adfinternal.controller.util.JsfInterface;

/**
 * Helpers for the data binding layer.
 */
public final class BindingUtils
{
  private BindingUtils()
  {
  }

  /**
   * Tells whether the binding context, the model state kept in the user's session, can be
   * reached from the current thread: true inside a request (or a session event) whose
   * external context has a session.
   */
  public static boolean isBindingContextPresent()
  {
    JsfInterface jsf = JsfInterface.getInstance();
    return jsf.isFacesContextPresent() && jsf.getSessionMap() != null;
  }
}
