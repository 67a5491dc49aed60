package oracle.adf.controller.security;

import oracle.adf.controller.TaskFlowId;

/**
 * Security checks that the controller makes before a task flow is entered.
 */
public interface ControllerSecurityManager
{
  /**
   * Ensures that the current request uses the transport that the task flow requires.
   * @param taskFlowId the task flow about to be entered; null for the unbounded task flow
   * @throws oracle.adf.controller.ControllerException if the transport is not good enough
   */
  void enforceTransport(TaskFlowId taskFlowId);
}
