package oracle.adfinternal.controller.util.model;

/**
 * A savepoint of a {@link DCFrameImpl}: the state of the frame's transaction when it was
 * created. Releasing it makes it unusable.
 */
final class TaskFlowSavepointImpl
  implements TaskFlowSavepoint
{
  TaskFlowSavepointImpl(String frameName, int number, boolean transactionOpen,
                        boolean transactionDirty)
  {
    mFrameName = frameName;
    mNumber = number;
    mTransactionOpen = transactionOpen;
    mTransactionDirty = transactionDirty;
  }

  boolean isTransactionOpen()
  {
    return mTransactionOpen;
  }

  boolean isTransactionDirty()
  {
    return mTransactionDirty;
  }

  synchronized boolean isReleased()
  {
    return mReleased;
  }

  synchronized void release()
  {
    mReleased = true;
  }

  @Override
  public String toString()
  {
    return mFrameName + "/savepoint-" + mNumber;
  }

  private final String mFrameName;
  private final int mNumber;
  private final boolean mTransactionOpen;
  private final boolean mTransactionDirty;
  private boolean mReleased;
  private static final long serialVersionUID = 1L;
}
