package oracle.adf.controller.security;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;

import java.util.Set;
import java.util.TreeSet;

/**
 * Permission to use a task flow. The name is the task flow id in its string form
 * ("documentName#localId"); the actions are a comma separated list, such as "view".
 * A permission implies another when its name implies the other's name (see
 * {@link BasicPermission}) and its actions include all of the other's actions.
 */
public final class TaskFlowPermission extends BasicPermission
{
  /** The action that allows a task flow to be viewed (entered). */
  public static final String VIEW_ACTION = "view";

  /**
   * @param name the task flow id as given by TaskFlowId.toString()
   * @param actions comma separated actions, for example "view"
   */
  public TaskFlowPermission(String name, String actions)
  {
    super(name, actions);
    mActions = normalizeActions(actions);
  }

  @Override
  public boolean implies(Permission permission)
  {
    if (!(permission instanceof TaskFlowPermission) || !super.implies(permission))
    {
      return false;
    }
    Set<String> mine = toSet(mActions);
    return mine.containsAll(toSet(((TaskFlowPermission)permission).mActions));
  }

  @Override
  public String getActions()
  {
    return mActions;
  }

  /**
   * Returns null, so that a {@link java.security.Permissions} holding task flow permissions
   * asks each of them through {@link #implies(Permission)}, which compares the actions too.
   */
  @Override
  public PermissionCollection newPermissionCollection()
  {
    return null;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    if (!(o instanceof TaskFlowPermission))
    {
      return false;
    }
    TaskFlowPermission other = (TaskFlowPermission)o;
    return getName().equals(other.getName()) && mActions.equals(other.mActions);
  }

  @Override
  public int hashCode()
  {
    return 31 * getName().hashCode() + mActions.hashCode();
  }

  /**
   * Trims, lower-cases, sorts and removes duplicates from the actions.
   */
  private static String normalizeActions(String actions)
  {
    StringBuilder sb = new StringBuilder();
    for (String action : toSet(actions))
    {
      if (sb.length() > 0)
      {
        sb.append(',');
      }
      sb.append(action);
    }
    return sb.toString();
  }

  private static Set<String> toSet(String actions)
  {
    Set<String> result = new TreeSet<String>();
    if (actions != null)
    {
      for (String action : actions.split(","))
      {
        String trimmed = action.trim().toLowerCase();
        if (trimmed.length() > 0)
        {
          result.add(trimmed);
        }
      }
    }
    return result;
  }

  private final String mActions;
  private static final long serialVersionUID = 1L;
}
