package oracle.adf.controller.metadata.provider;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;

/**
 * A metadata document seen through the mobile model interfaces.
 */
public interface MetadataResourceMobile extends MetadataResource
{
  /**
   * Tells whether the document's root element is adfc-mobile-config.
   */
  public boolean isMobile();

  public Map<ActivityId, ControlFlowRuleMobile> getMobileAdfControlFlowRules();

  public Map<TaskFlowId, TaskFlowDefinitionMobile> getMobileTaskFlowDefinitions();

  public TaskFlowDefinitionMobile getMutableMobileTaskFlowDefinition(String taskFlowId);
}
