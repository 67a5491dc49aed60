package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;

/**
 * Metadata of a task-flow-call activity.
 */
public interface TaskFlowCall extends Activity
{
  /**
   * Returns the id of the called task flow, or null if it is given by an expression.
   */
  public TaskFlowId getTaskFlowDefinitionId();

  /**
   * Tells whether the called task flow is given by an expression.
   */
  public boolean isDynamic();

  /**
   * Returns the EL expression that gives the called task flow id, or null.
   */
  public String getDynamicTaskFlowDefinitionIdExpression();

  /**
   * Returns the EL expression of a map of input parameter values, or null.
   */
  public String getInputParameterMapExpression();

  /**
   * Returns the input parameters passed to the called task flow, keyed by name.
   */
  public Map<String, ValueMapping> getInputParameters();

  /**
   * Returns the mappings of the values the called task flow returns, keyed by name.
   */
  public Map<String, ValueMapping> getReturnValues();

  /**
   * Tells whether the called task flow runs as a dialog.
   */
  public boolean runAsDialog();

  /**
   * Returns the name of the return value that is the dialog's return value, or null.
   */
  public String getDialogReturnValue();

  /**
   * Returns how a dialog is displayed; never null.
   */
  public DialogDisplayType getDialogDisplayType();

  /**
   * Returns the URL of the remote application that runs the called task flow, or null.
   */
  public String getRemoteAppUrl();

  /**
   * Returns the EL method expression called before the task flow is entered, or null.
   */
  public String getBeforeListener();

  /**
   * Returns the EL method expression called after the task flow returns, or null.
   */
  public String getAfterListener();

  /**
   * Returns the train stop of this call, or null if it is no train stop.
   */
  public TrainStop getTrainStop();
}
