package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * A task flow to run as a dialog in a new window, queued on the calling view port
 * until the dialog window asks for it (/adf.dialog-request).
 */
public class DialogRequest implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * @param taskFlowCallId the task-flow-call activity that calls the dialog
   * @param taskFlowId the task flow to run
   * @param inParams the input parameters of the task flow
   * @param parentFrame the data control frame of the caller
   */
  public DialogRequest(ActivityId taskFlowCallId, TaskFlowId taskFlowId,
                       Map<String, Object> inParams, DCFrame parentFrame)
  {
    mTaskFlowCallId = taskFlowCallId;
    mTaskFlowId = taskFlowId;
    mInParams = inParams;
    mParentFrame = parentFrame;
  }

  public ActivityId getTaskFlowCallId()
  {
    return mTaskFlowCallId;
  }

  public TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  public Map<String, Object> getInParams()
  {
    return mInParams;
  }

  public DCFrame getParentFrame()
  {
    return mParentFrame;
  }

  @Override
  public String toString()
  {
    return "DialogRequest[" + mTaskFlowCallId + ", " + mTaskFlowId + "]";
  }

  private final ActivityId mTaskFlowCallId;
  private final TaskFlowId mTaskFlowId;
  private final Map<String, Object> mInParams;
  private final DCFrame mParentFrame;
}
