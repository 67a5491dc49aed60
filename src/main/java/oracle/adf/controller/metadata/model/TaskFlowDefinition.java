package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;

/**
 * A bounded task flow (task-flow-definition) or a task flow template (task-flow-template),
 * with its template, if any, merged in.
 */
public interface TaskFlowDefinition extends PageFlow
{
  /**
   * Returns the id of the template this task flow extends, or null.
   */
  public TaskFlowId getTemplateId();

  /**
   * Returns the activity the task flow starts at.
   */
  public ActivityId getDefaultActivityId();

  /**
   * Returns the input parameter definitions keyed by name.
   */
  public Map<String, TaskFlowInputParameter> getInputParameters();

  /**
   * Returns the return value definitions keyed by name.
   */
  public Map<String, NamedParameter> getReturnValues();

  /**
   * Returns the reentry policy; never null for a definition.
   */
  public TaskFlowReentry getTaskFlowReentry();

  /**
   * Returns the EL method expression called when the task flow is left, or null.
   */
  public String getFinalizer();

  /**
   * Returns the EL method expression called when a save point of the task flow is restored,
   * or null.
   */
  public String getSavePointRestoreFinalizer();

  /**
   * Returns the EL method expression called when the task flow is entered, or null.
   */
  public String getInitializer();

  public boolean isTrain();

  public boolean isCritical();

  /**
   * Tells whether this is a task flow template, which cannot run.
   */
  public boolean isTemplate();

  public boolean usePageFragments();

  /**
   * Returns whether the task flow shares the data controls of its caller; never null.
   */
  public DataControlScopeType getDataControlScopeType();

  /**
   * Returns the transaction behaviour, or null for none.
   */
  public TransactionType getTransactionType();

  /**
   * Returns false if the task flow says &lt;no-save-point/&gt;.
   */
  public boolean shouldPerformSavePoint();

  /**
   * Returns the visibility of the task flow, or null if not given.
   */
  public Visibility getVisibility();

  /**
   * Returns the security settings of the task flow, or null if not given.
   */
  public Security getSecurity();
}
