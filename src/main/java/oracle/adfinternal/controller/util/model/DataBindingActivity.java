package oracle.adfinternal.controller.util.model;

/**
 * The model's view of one activity execution. The control flow engine calls
 * {@link #beforeExecute()} before the activity runs and {@link #afterExecute()} after it,
 * and hands {@link #getExceptionHandler()} to the activity for its model operations.
 */
public interface DataBindingActivity
{
  void beforeExecute();

  void afterExecute();

  ModelExceptionHandler getExceptionHandler();
}
