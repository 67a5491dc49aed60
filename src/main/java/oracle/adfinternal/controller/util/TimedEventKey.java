package oracle.adfinternal.controller.util;

/**
 * Events whose duration the controller logs.
 */
public enum TimedEventKey
{
  CREATE_ROOT_VIEWPORT,
  EXECUTE_ACTIVITY,
  FETCH_METADATA,
  INVOKE_TASKFLOW,
  PARSE_DOCUMENT,
  PARSE_TASKFLOW
}
