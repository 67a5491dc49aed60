package oracle.adf.controller.internal.util;

import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowInputParameter;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Helpers for running task flows.
 */
public final class TaskFlowUtils
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowUtils.class);

  private TaskFlowUtils()
  {
  }

  /**
   * Checks that the values passed to a task flow include every input
   * parameter that the task flow declares required (<code>&lt;required/&gt;</code>).
   * A parameter is missing when it has no value or a null value. Each missing
   * parameter is logged at SEVERE and reported to the user as a global error FacesMessage;
   * the task flow must then not be entered.
   * @param inParams the input values by parameter name, may be null
   * @param taskFlowDefinition the task flow to be entered
   * @return true if all required parameters have a value
   */
  public static boolean validateInputParams(Map<String, Object> inParams,
                                            TaskFlowDefinition taskFlowDefinition)
  {
    boolean valid = true;
    for (TaskFlowInputParameter paramDef: taskFlowDefinition.getInputParameters().values())
    {
      String name = paramDef.getName();
      if (paramDef.isRequired() && (inParams == null || inParams.get(name) == null))
      {
        String message = String.format("Required input parameter '%s' of task flow %s is " +
                                       "missing; the task flow is not entered.",
                                       name, taskFlowDefinition.getTaskFlowId());
        LOG.severe("ADFc: " + message);
        // tell the user too, on the page that stays
        FacesContext.getCurrentInstance().addMessage(
          null, new FacesMessage(FacesMessage.SEVERITY_ERROR, message, null));
        valid = false;
      }
    }
    return valid;
  }
}
