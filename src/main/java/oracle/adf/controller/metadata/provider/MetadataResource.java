package oracle.adf.controller.metadata.provider;

import java.util.List;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;

/**
 * One metadata document: the unbounded task flow part it holds (rules, activities, beans,
 * exception handler), its bounded task flows and templates, and the names of further
 * documents it includes.
 */
public interface MetadataResource extends PageFlow
{
  /**
   * Returns the document name, e.g. "/WEB-INF/adfc-config.xml".
   */
  public String getName();

  /**
   * Returns the unbounded control flow rules of the document.
   * @deprecated use {@link #getControlFlowRules()}
   */
  @Deprecated
  public Map<ActivityId, ControlFlowRule> getAdfControlFlowRules();

  /**
   * Returns the unbounded activities of the document.
   * @deprecated use {@link #getActivities()}
   */
  @Deprecated
  public Map<ActivityId, Activity> getAdfActivities();

  /**
   * Returns the names of the documents listed by &lt;metadata-resource&gt; elements.
   */
  public List<String> getMetadataResourceNames();

  /**
   * Returns the task flow definitions and templates of the document.
   */
  public Map<TaskFlowId, TaskFlowDefinition> getTaskFlowDefinitions();

  /**
   * Returns a task flow definition of a mutable document for editing, or null.
   * @param taskFlowId the local id of the task flow
   */
  public TaskFlowDefinition getMutableTaskFlowDefinition(String taskFlowId);
}
