package oracle.adf.controller.metadata.model;

/**
 * A task flow definition of a mobile document.
 */
public interface TaskFlowDefinitionMobile extends TaskFlowDefinition, PageFlowMobile
{
  /**
   * Returns how the page flow scope is set up when the task flow is entered, or null.
   */
  public PageFlowScopeBehaviorType getPageFlowScopeBehaviorType();
}
