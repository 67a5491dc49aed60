package oracle.adfinternal.controller.util;

import java.util.ArrayList;
import java.util.List;

import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;

/**
 * Times an event of the controller and, when its logger logs at FINE, logs its duration
 * with the context added to it.
 */
public class TimedEvent
{
  /** Kinds of context that an event can carry. */
  public enum CONTEXT
  {
    DOCUMENT,
    FILE_NAME,
    TEMPLATE_ID
  }

  TimedEvent(TimedEventKey key, ADFLogger logger, Timer timer, Object... params)
  {
    mKey = key;
    mLogger = logger;
    mTimer = timer;
    mEnabled = logger != null && logger.isFine();
    if (mEnabled && params != null)
    {
      for (Object param: params)
        mContext.add(param);
    }
  }

  public boolean isEnabled()
  {
    return mEnabled;
  }

  public void addContext(CONTEXT kind, Object value)
  {
    mContext.add(kind + "=" + value);
  }

  public void addContext(Object value)
  {
    mContext.add(value);
  }

  public void start()
  {
    mStart = System.nanoTime();
    if (mTimer != null)
      mTimer.start();
  }

  public void stop()
  {
    if (mTimer != null)
      mTimer.stop();
    if (mEnabled && mStart != 0L)
      mLogger.fine(mKey + " " + (System.nanoTime() - mStart) / 1000L + " us", mContext.toArray());
  }

  public void cleanup()
  {
    if (mTimer != null)
      mTimer.cleanup();
  }

  private final TimedEventKey mKey;
  private final ADFLogger mLogger;
  private final Timer mTimer;
  private final boolean mEnabled;
  private final List<Object> mContext = new ArrayList<Object>();
  private long mStart;
}
