package oracle.adfinternal.controller.util.diagnostic;

/**
 * Keys of the diagnostic values that the controller records on a view port for a dump.
 */
public enum DiagnosticValue
{
  /**
   * Adding or reordering constants changes their ordinal() values.
   */
  ACTIVITY_ID,
  ACTIVITY_TASKFLOW_FOUND,
  CUSTOM_NAVIGATION,
  EXCEPTION_MESSAGE,
  REQUESTED_RESOURCE_NAME
}
