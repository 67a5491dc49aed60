package oracle.adfinternal.controller.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.StateTracker;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerMetricDef;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;

/**
 * Creates the controller's loggers, timers, timed events and counters.
 */
public final class LogUtils
{
  private LogUtils()
  {
  }

  public static ADFLogger createADFLogger(Class<?> clazz)
  {
    return ADFLogger.createADFLogger(clazz.getName());
  }

  /**
   * @param timer the operation to time
   * @param context what the operation works on, e.g. a document name
   */
  public static Timer getTimer(ControllerTimerDef timer, String... context)
  {
    return new Timer(getName(timer, context));
  }

  /**
   * Returns the counter of the metric for the given context, e.g. a task flow id.
   */
  public static StateTracker getStateTracker(ControllerMetricDef metric, String... context)
  {
    return sTrackers.computeIfAbsent(getName(metric, context), StateTracker::new);
  }

  public static TimedEvent createTimedEvent(TimedEventKey key, ADFLogger logger)
  {
    return new TimedEvent(key, logger, null);
  }

  public static TimedEvent createTimedEvent(TimedEventKey key, ADFLogger logger, Timer timer,
                                            Object... params)
  {
    return new TimedEvent(key, logger, timer, params);
  }

  /**
   * Reports a failure that calls for an incident: logs it with its stack trace.
   * @param logger the logger to use, or null for the controller's
   */
  public static void reportIncident(ADFLogger logger, Throwable problem)
  {
    ((logger == null) ? LOG : logger).severe("INCIDENT", problem);
  }

  private static String getName(Enum<?> definition, String... context)
  {
    StringBuilder name = new StringBuilder(definition.name());
    for (String part: context)
      name.append(' ').append(part);
    return name.toString();
  }

  private static final Map<String, StateTracker> sTrackers =
    new ConcurrentHashMap<String, StateTracker>();
  private static final ADFLogger LOG = createADFLogger(LogUtils.class);
}
