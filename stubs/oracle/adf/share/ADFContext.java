/*
 * Stand-in for ADF Share's ADFContext (oracle.adf.share.ADFContext), the per-thread context
 * of the ADF runtime. Here it holds the security context of the current user and the MDS
 * session. A context is created on demand for the thread that asks for one, so
 * findCurrent() never returns null; it holds no data of a particular request (the
 * security context reads the user from the current FacesContext on each call), so a pooled
 * thread may keep it from one request to the next.
 */
package oracle.adf.share;

import oracle.adf.share.security.SecurityContext;
import oracle.mds.core.MDSSession;

public class ADFContext
{
  protected ADFContext()
  {
  }

  /**
   * @return the context of the current thread, created if the thread has none
   */
  public static ADFContext findCurrent()
  {
    ADFContext context = sCurrent.get();
    if (context == null)
    {
      context = new ADFContext();
      context.setAsCurrent();
    }
    return context;
  }

  /**
   * @return the context of the current thread, created if the thread has none
   */
  public static ADFContext getCurrent()
  {
    return findCurrent();
  }

  /**
   * @return true if the current thread has a context
   */
  protected static boolean hasCurrent()
  {
    return sCurrent.get() != null;
  }

  /**
   * Makes this the context of the current thread.
   */
  protected final void setAsCurrent()
  {
    sCurrent.set(this);
  }

  /**
   * Removes this context from the current thread, if it is the thread's context.
   */
  public void removeAsCurrent()
  {
    if (sCurrent.get() == this)
    {
      sCurrent.remove();
    }
  }

  public SecurityContext getSecurityContext()
  {
    return mSecurityContext;
  }

  /**
   * @return the MDS session of this context, created on first use
   */
  public synchronized Object getMDSSessionAsObject()
  {
    if (mMDSSession == null)
    {
      mMDSSession = new MDSSession();
    }
    return mMDSSession;
  }

  private final SecurityContext mSecurityContext = new SecurityContext();
  private MDSSession mMDSSession;

  private static final ThreadLocal<ADFContext> sCurrent = new ThreadLocal<ADFContext>();
}
