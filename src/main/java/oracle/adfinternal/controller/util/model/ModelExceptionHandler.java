package oracle.adfinternal.controller.util.model;

/**
 * Receives the failures of the model operations that the controller runs for an activity,
 * such as the commit of a task flow's transaction ({@link DCFrame#commit}). No model
 * operation of this port fails.
 */
public interface ModelExceptionHandler
{
}
