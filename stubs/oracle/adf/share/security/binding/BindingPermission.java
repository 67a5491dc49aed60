/*
 * Stand-in for ADF Share's BindingPermission
 * (oracle.adf.share.security.binding.BindingPermission): a named permission on a binding,
 * such as a task flow binding. The controller only keeps instances of it (per task flow
 * id, in ControllerState).
 */
package oracle.adf.share.security.binding;

import java.security.BasicPermission;

public class BindingPermission extends BasicPermission
{
  /**
   * @param name the name of the binding target
   * @param actions the actions, such as "view"
   */
  public BindingPermission(String name, String actions)
  {
    super(name, actions);
  }

  private static final long serialVersionUID = 1L;
}
