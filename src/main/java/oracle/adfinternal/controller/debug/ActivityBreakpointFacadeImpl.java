package oracle.adfinternal.controller.debug;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Hooks for a debugger that stops at activities. The engine marks each
 * activity before it executes it and, for activities that show no view,
 * signals the debugger. A Java debugger sets a breakpoint in
 * {@link #signalDebugger()}; the activity concerned is logged at FINEST.
 */
public final class ActivityBreakpointFacadeImpl
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(ActivityBreakpointFacadeImpl.class);

  /** The activity last marked on this thread. */
  private static final ThreadLocal<ActivityId> sMarkedActivity = new ThreadLocal<ActivityId>();

  private ActivityBreakpointFacadeImpl()
  {
  }

  /**
   * Records the activity about to be executed on this thread.
   * @param activity the activity, may be null
   */
  public static void markActivityBreakpointInternal(Activity activity)
  {
    if (activity == null)
    {
      sMarkedActivity.remove();
    }
    else
    {
      sMarkedActivity.set(activity.getId());
    }
  }

  /**
   * Signals the debugger that the marked activity is reached, then forgets the
   * mark.
   */
  public static void signalDebugger()
  {
    ActivityId activityId = sMarkedActivity.get();
    sMarkedActivity.remove();
    if (LOG.isFinest())
    {
      LOG.finest("ADFc: debugger signal at activity " + activityId);
    }
  }
}
