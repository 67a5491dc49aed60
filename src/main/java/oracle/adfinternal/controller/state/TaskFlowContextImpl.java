package oracle.adfinternal.controller.state;

import oracle.adf.controller.TaskFlowContext;
import oracle.adf.controller.TaskFlowId;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * The context of the task flow of a page flow stack entry.
 */
public class TaskFlowContextImpl implements TaskFlowContext
{
  /**
   * @param entry the page flow stack entry of the task flow; null for an empty stack
   */
  public TaskFlowContextImpl(PageFlowStackEntry entry)
  {
    mEntry = entry;
  }

  public TaskFlowId getTaskFlowId()
  {
    return (mEntry == null) ? null : mEntry.getTaskFlowDefinitionId();
  }

  public boolean isDataDirty()
  {
    if (mEntry == null)
    {
      return false;
    }
    DCFrame frame = mEntry.getDCFrame();
    return (frame != null) && frame.isTransactionDirty();
  }

  private final PageFlowStackEntry mEntry;
}
