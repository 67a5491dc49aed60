package oracle.adfinternal.controller.util.model;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adfinternal.controller.state.AdfcContext;

/**
 * A data-control frame: the model context of a task flow, which holds the transaction of
 * the task flow that owns it. A task flow that shares the data controls of its caller uses
 * the caller's frame itself; a task flow with isolated data controls (and the unbounded
 * task flow of each root view port) gets a frame of its own from
 * {@link AdfmInterface#createDCFrame}. Frames are kept on the page-flow stack entries,
 * which live in the session, so they are Serializable.
 */
public interface DCFrame
  extends Serializable
{
  /**
   * @return the name of the frame, unique in the session; {@link AdfmInterface#releaseDCFrame}
   *   takes it
   */
  String getName();

  /**
   * @return the frame of the calling task flow, or null
   */
  DCFrame getParent();

  /**
   * @return the task flow that owns the frame, or null for the unbounded task flow
   */
  TaskFlowId getOwningTaskFlowId();

  /**
   * Makes this frame the current one of the request.
   */
  void makeCurrent(AdfcContext adfcContext);

  /**
   * @param sessionMap the session map of the current request
   * @return the transaction state of the frame, to be given to
   *   {@link #restoreSnapshot(Serializable)} of a new frame later (save points)
   */
  Serializable createSnapshot(Map<String, Object> sessionMap);

  /**
   * Restores the state taken by {@link #createSnapshot(Map)}; does nothing for null.
   */
  void restoreSnapshot(Serializable snapshot);

  boolean isTransactionOpen();

  /**
   * @return true if the open transaction holds changes that are not committed
   */
  boolean isTransactionDirty();

  void beginTransaction();

  /**
   * Commits the open transaction.
   * @param handler receives the exception if the commit fails; may be null
   * @return true if the transaction was committed
   */
  boolean commit(ModelExceptionHandler handler);

  void rollback();

  TaskFlowSavepoint createSavepoint();

  /**
   * Brings the transaction back to the state it had when the savepoint was created.
   */
  void restoreSavepoint(TaskFlowSavepoint savepoint);

  void releaseSavepoint(TaskFlowSavepoint savepoint);
}
