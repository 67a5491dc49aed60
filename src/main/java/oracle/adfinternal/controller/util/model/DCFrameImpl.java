package oracle.adfinternal.controller.util.model;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.AdfcIllegalStateException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The data-control frame of this port, where no ADF Model exists: the frame itself holds
 * the transaction state of the task flow that owns it. Beginning, committing and rolling
 * back a transaction are changes of that state; each commit and rollback is counted and
 * the last one is remembered, so that a page can show them through the bean properties
 * {@link #getCommitCount()}, {@link #getRollbackCount()}, {@link #getLastResolution()},
 * {@link #isTransactionOpen()} and {@link #isTransactionDirty()}.
 * <p>
 * The application marks the open transaction as holding changes with
 * {@link #setTransactionDirty(boolean)}; commit and rollback clear the mark. A savepoint
 * records the state of the transaction and restoring it brings that state back.
 */
public final class DCFrameImpl
  implements DCFrame
{
  /** {@link #getLastResolution()} after a commit. */
  public static final String COMMITTED = "commit";
  /** {@link #getLastResolution()} after a rollback. */
  public static final String ROLLED_BACK = "rollback";
  /** {@link #getLastResolution()} after a savepoint was restored. */
  public static final String SAVEPOINT_RESTORED = "savepoint-restore";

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
    return new Snapshot(mTransactionOpen, mTransactionDirty, mCommitCount, mRollbackCount,
                        mLastResolution);
  }

  public synchronized void restoreSnapshot(Serializable snapshot)
  {
    if (snapshot instanceof Snapshot)
    {
      Snapshot s = (Snapshot)snapshot;
      mTransactionOpen = s.mTransactionOpen;
      mTransactionDirty = s.mTransactionDirty;
      mCommitCount = s.mCommitCount;
      mRollbackCount = s.mRollbackCount;
      mLastResolution = s.mLastResolution;
    }
    else if (snapshot != null && LOG.isWarning())
    {
      LOG.warning("ADFc: data control frame " + mName + " ignores a snapshot of class " +
                  snapshot.getClass().getName());
    }
  }

  public synchronized boolean isTransactionOpen()
  {
    return mTransactionOpen;
  }

  public synchronized boolean isTransactionDirty()
  {
    return mTransactionOpen && mTransactionDirty;
  }

  /**
   * Marks the open transaction as holding uncommitted changes (true) or not (false).
   * Ignored when no transaction is open.
   */
  public synchronized void setTransactionDirty(boolean dirty)
  {
    if (mTransactionOpen)
    {
      mTransactionDirty = dirty;
    }
  }

  public synchronized void beginTransaction()
  {
    verifyNotReleased();
    if (LOG.isFine())
    {
      LOG.fine("ADFc: transaction begins in data control frame " + mName);
    }
    mTransactionOpen = true;
    mTransactionDirty = false;
  }

  public synchronized boolean commit(ModelExceptionHandler handler)
  {
    if (mReleased)
    {
      AdfcIllegalStateException e =
        new AdfcIllegalStateException(ExceptionKey.OBJECT_ALREADY_RELEASED, null,
                                      "Data control frame " + mName);
      if (handler != null)
      {
        handler.handleException(e);
      }
      else
      {
        LOG.warning(e);
      }
      return false;
    }
    if (!mTransactionOpen)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: no open transaction to commit in data control frame " + mName);
      }
      return true;
    }
    if (LOG.isFine())
    {
      LOG.fine("ADFc: transaction commits in data control frame " + mName);
    }
    endTransaction(COMMITTED);
    mCommitCount++;
    return true;
  }

  public synchronized void rollback()
  {
    if (!mTransactionOpen)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: no open transaction to roll back in data control frame " + mName);
      }
      return;
    }
    if (LOG.isFine())
    {
      LOG.fine("ADFc: transaction rolls back in data control frame " + mName);
    }
    endTransaction(ROLLED_BACK);
    mRollbackCount++;
  }

  public synchronized TaskFlowSavepoint createSavepoint()
  {
    verifyNotReleased();
    return new TaskFlowSavepointImpl(mName, ++mSavepointCount, mTransactionOpen,
                                     mTransactionDirty);
  }

  public synchronized void restoreSavepoint(TaskFlowSavepoint savepoint)
  {
    TaskFlowSavepointImpl sp = toImpl(savepoint);
    if (sp.isReleased())
    {
      LOG.warning("ADFc: savepoint " + sp + " was released and cannot be restored");
      return;
    }
    if (LOG.isFine())
    {
      LOG.fine("ADFc: data control frame " + mName + " restores savepoint " + sp);
    }
    mTransactionOpen = sp.isTransactionOpen();
    mTransactionDirty = sp.isTransactionDirty();
    mLastResolution = SAVEPOINT_RESTORED;
  }

  public synchronized void releaseSavepoint(TaskFlowSavepoint savepoint)
  {
    toImpl(savepoint).release();
  }

  /**
   * @return the number of transactions committed in this frame
   */
  public synchronized int getCommitCount()
  {
    return mCommitCount;
  }

  /**
   * @return the number of transactions rolled back in this frame
   */
  public synchronized int getRollbackCount()
  {
    return mRollbackCount;
  }

  /**
   * @return how the last transaction ended ({@link #COMMITTED}, {@link #ROLLED_BACK},
   *   {@link #SAVEPOINT_RESTORED}), or null if none has ended
   */
  public synchronized String getLastResolution()
  {
    return mLastResolution;
  }

  /**
   * @return true once {@link AdfmInterface#releaseDCFrame} released the frame
   */
  public synchronized boolean isReleased()
  {
    return mReleased;
  }

  /**
   * Releases the frame: an open transaction, which nobody can finish any more, is rolled
   * back.
   */
  synchronized void release()
  {
    if (mTransactionOpen)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: released data control frame " + mName + " had an open transaction");
      }
      rollback();
    }
    mReleased = true;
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

  private void verifyNotReleased()
  {
    if (mReleased)
    {
      throw new AdfcIllegalStateException(ExceptionKey.OBJECT_ALREADY_RELEASED, null,
                                          "Data control frame " + mName);
    }
  }

  private static TaskFlowSavepointImpl toImpl(TaskFlowSavepoint savepoint)
  {
    if (savepoint instanceof TaskFlowSavepointImpl)
    {
      return (TaskFlowSavepointImpl)savepoint;
    }
    throw new IllegalArgumentException("Not a savepoint of a data control frame: " + savepoint);
  }

  /**
   * The transaction state of a frame, as kept by save points.
   */
  private static final class Snapshot
    implements Serializable
  {
    Snapshot(boolean open, boolean dirty, int commits, int rollbacks, String lastResolution)
    {
      mTransactionOpen = open;
      mTransactionDirty = dirty;
      mCommitCount = commits;
      mRollbackCount = rollbacks;
      mLastResolution = lastResolution;
    }

    private final boolean mTransactionOpen;
    private final boolean mTransactionDirty;
    private final int mCommitCount;
    private final int mRollbackCount;
    private final String mLastResolution;
    private static final long serialVersionUID = 1L;
  }

  private final String mName;
  private final DCFrame mParent;
  private final TaskFlowId mOwningTaskFlowId;

  private boolean mTransactionOpen;
  private boolean mTransactionDirty;
  private int mCommitCount;
  private int mRollbackCount;
  private String mLastResolution;
  private int mSavepointCount;
  private boolean mReleased;

  private static final ADFLogger LOG = LogUtils.createADFLogger(DCFrameImpl.class);
  private static final long serialVersionUID = 1L;
}
