package oracle.adfinternal.controller.metrics;

/**
 * The controller's counters.
 */
public enum ControllerMetricDef
{
  /** Number of times a task flow has been entered. */
  TASKFLOW_ENTERED,
  /** Number of task flows running now. */
  TASKFLOW_ACTIVE
}
