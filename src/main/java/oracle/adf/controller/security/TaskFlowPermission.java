package oracle.adf.controller.security;

import java.security.BasicPermission;

/**
 * Permission to use a task flow. The name is the task flow id in its string form
 * ("documentName#localId"); the actions are a comma separated list, such as "view".
 */
public final class TaskFlowPermission extends BasicPermission
{
  /**
   * @param name the task flow id as given by TaskFlowId.toString()
   * @param actions comma separated actions, for example "view"
   */
  public TaskFlowPermission(String name, String actions)
  {
    super(name, actions);
    mActions = actions;
  }

  @Override
  public String getActions()
  {
    return mActions;
  }

  private final String mActions;
  private static final long serialVersionUID = 1L;
}
