package oracle.adfinternal.controller.util;

import java.io.Serializable;

/**
 * A lock owned by a request rather than by a thread: it is taken by a request number
 * and given back by the same request number, whatever thread the request runs on.
 * Another request waits for the lock at most for a given time.
 * <p>
 * The owner is not serialized: a deserialized lock is free.
 */
public class RequestLock implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Takes the lock for the given request, waiting while another request holds it.
   * @param requestNumber the number of the request taking the lock
   * @param timeout the longest time to wait, in milliseconds; a negative value waits
   *        without limit
   * @return true if the request holds the lock, false if the time ran out
   */
  public synchronized boolean lock(long requestNumber, long timeout)
  {
    long deadline = System.currentTimeMillis() + timeout;

    while (mLocked && mHoldingRequestNumber != requestNumber)
    {
      try
      {
        if (timeout < 0L)
        {
          wait();
        }
        else
        {
          long remaining = deadline - System.currentTimeMillis();
          if (remaining <= 0L)
          {
            return false;
          }
          wait(remaining);
        }
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return false;
      }
    }

    mLocked = true;
    mHoldingRequestNumber = requestNumber;
    mAcquiredThreadName = Thread.currentThread().getName();
    return true;
  }

  /**
   * Gives back the lock if the given request holds it.
   * @param requestNumber the number of the request giving back the lock
   */
  public synchronized void unlock(long requestNumber)
  {
    if (mLocked && mHoldingRequestNumber == requestNumber)
    {
      mLocked = false;
      mHoldingRequestNumber = -1L;
      mAcquiredThreadName = null;
      notifyAll();
    }
  }

  public synchronized boolean isLocked()
  {
    return mLocked;
  }

  /**
   * @return true if the given request holds the lock
   */
  public synchronized boolean isLockedByRequest(long requestNumber)
  {
    return mLocked && mHoldingRequestNumber == requestNumber;
  }

  /**
   * @return the number of the request holding the lock, or -1 if it is free
   */
  public synchronized long getHoldingRequestNumber()
  {
    return mLocked ? mHoldingRequestNumber : -1L;
  }

  /**
   * @return the name of the thread that took the lock, or null if it is free
   */
  public synchronized String getAcquiredThreadName()
  {
    return mAcquiredThreadName;
  }

  private transient boolean mLocked = false;
  private transient long mHoldingRequestNumber = -1L;
  private transient String mAcquiredThreadName = null;
}
