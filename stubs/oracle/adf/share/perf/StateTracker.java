/*
 * Stand-in for ADF Share's state tracker (oracle.adf.share.perf.StateTracker): a named
 * counter that the controller moves up and down, e.g. the number of active task flows.
 */
package oracle.adf.share.perf;

import java.util.concurrent.atomic.AtomicLong;

public class StateTracker
{
  public StateTracker(String name)
  {
    mName = name;
  }

  public void increment(int delta)
  {
    mValue.addAndGet(delta);
  }

  @Override
  public String toString()
  {
    return mName + "=" + mValue.get();
  }

  private final String mName;
  private final AtomicLong mValue = new AtomicLong();
}
