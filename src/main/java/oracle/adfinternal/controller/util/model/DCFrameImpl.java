package oracle.adfinternal.controller.util.model;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adfinternal.controller.state.AdfcContext;

/**
 * The data-control frame of this port, where no ADF Model exists: the frame itself holds
 * the transaction state of the task flow that owns it. A page shows how the last
 * transaction ended through {@link #getLastResolution()}; the application marks the open
 * transaction as holding changes with {@link #setTransactionDirty(boolean)}.
 */
public final class DCFrameImpl
  implements DCFrame
{
  DCFrameImpl(String name, DCFrame parent, TaskFlowId owningTaskFlowId)
  {
    mName = name;
    mParent = parent;
    mOwningTaskFlowId = owningTaskFlowId;
  }

  public String getName()
  {
    return mName;
  }

  public DCFrame getParent()
  {
    return mParent;
  }

  public TaskFlowId getOwningTaskFlowId()
  {
    return mOwningTaskFlowId;
  }

  public void makeCurrent(AdfcContext adfcContext)
  {
    adfcContext.setCurrentDCFrameName(mName);
  }

  public synchronized Serializable createSnapshot(Map<String, Object> sessionMap)
  {
    return new State(mTransactionOpen, mTransactionDirty, mLastResolution);
  }

  public synchronized void restoreSnapshot(Serializable snapshot)
  {
    if (snapshot != null)
    {
      restore((State)snapshot);
      mLastResolution = ((State)snapshot).mLastResolution;
    }
  }

  public synchronized boolean isTransactionOpen()
  {
    return mTransactionOpen;
  }

  public synchronized boolean isTransactionDirty()
  {
    return mTransactionDirty;
  }

  /**
   * Marks the open transaction as holding uncommitted changes (true) or not (false).
   */
  public synchronized void setTransactionDirty(boolean dirty)
  {
    mTransactionDirty = mTransactionOpen && dirty;
  }

  public synchronized void beginTransaction()
  {
    mTransactionOpen = true;
    mTransactionDirty = false;
  }

  public synchronized boolean commit(ModelExceptionHandler handler)
  {
    if (mTransactionOpen)
    {
      endTransaction("commit");
    }
    return true;
  }

  public synchronized void rollback()
  {
    if (mTransactionOpen)
    {
      endTransaction("rollback");
    }
  }

  public synchronized TaskFlowSavepoint createSavepoint()
  {
    return new State(mTransactionOpen, mTransactionDirty, null);
  }

  public synchronized void restoreSavepoint(TaskFlowSavepoint savepoint)
  {
    restore((State)savepoint);
    mLastResolution = "savepoint-restore";
  }

  /**
   * Nothing to do: a savepoint is a value that the frame does not keep.
   */
  public void releaseSavepoint(TaskFlowSavepoint savepoint)
  {
  }

  /**
   * @return how the last transaction ended: "commit", "rollback" or "savepoint-restore";
   *   null if none has ended
   */
  public synchronized String getLastResolution()
  {
    return mLastResolution;
  }

  @Override
  public String toString()
  {
    return "DCFrame[" + mName + ", owner=" + mOwningTaskFlowId + "]";
  }

  private void endTransaction(String resolution)
  {
    mTransactionOpen = false;
    mTransactionDirty = false;
    mLastResolution = resolution;
  }

  private void restore(State state)
  {
    mTransactionOpen = state.mTransactionOpen;
    mTransactionDirty = state.mTransactionDirty;
  }

  /**
   * The transaction state of a frame, as kept by savepoints and save point snapshots.
   */
  private static final class State
    implements TaskFlowSavepoint
  {
    State(boolean open, boolean dirty, String lastResolution)
    {
      mTransactionOpen = open;
      mTransactionDirty = dirty;
      mLastResolution = lastResolution;
    }

    private final boolean mTransactionOpen;
    private final boolean mTransactionDirty;
    private final String mLastResolution;
    private static final long serialVersionUID = 1L;
  }

  private final String mName;
  private final DCFrame mParent;
  private final TaskFlowId mOwningTaskFlowId;

  private boolean mTransactionOpen;
  private boolean mTransactionDirty;
  private String mLastResolution;

  private static final long serialVersionUID = 1L;
}
