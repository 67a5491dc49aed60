package oracle.adfinternal.controller.util.model;

/**
 * Reports the exceptions of model operations that the controller runs for an activity,
 * such as the commit of a task flow's transaction ({@link DCFrame#commit}).
 */
public interface ModelExceptionHandler
{
  /**
   * Reports an exception that made a model operation fail.
   */
  void handleException(Exception exception);
}
