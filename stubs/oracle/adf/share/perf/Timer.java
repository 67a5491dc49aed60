/*
 * Stand-in for ADF Share's performance timer (oracle.adf.share.perf.Timer). It measures the
 * time between start() and stop() and logs it at FINEST.
 */
package oracle.adf.share.perf;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Timer
{
  public Timer(String name)
  {
    mName = name;
  }

  public void start()
  {
    mStart = System.nanoTime();
  }

  public void stop()
  {
    if (mStart != 0L && LOG.isLoggable(Level.FINEST))
    {
      LOG.finest(mName + ": " + (System.nanoTime() - mStart) / 1000L + " us");
    }
    mStart = 0L;
  }

  public void cleanup()
  {
    mStart = 0L;
  }

  private final String mName;
  private long mStart;
  private static final Logger LOG = Logger.getLogger(Timer.class.getName());
}
