/*
 * Stand-in for ADF Share's ServletADFContext (oracle.adf.share.http.ServletADFContext): the
 * ADFContext of a servlet environment. The controller uses it to give a thread that runs
 * outside a request (a session being unbound) a context of its own.
 */
package oracle.adf.share.http;

import javax.servlet.ServletContext;

import oracle.adf.share.ADFContext;

public class ServletADFContext extends ADFContext
{
  private ServletADFContext()
  {
  }

  /**
   * Gives the current thread a context if it has none.
   * @param servletContext the web application the thread works for
   * @return true if a context was created; the caller then removes it with
   *   ADFContext.findCurrent().removeAsCurrent() when done
   */
  public static boolean initThreadContextIfNeeded(ServletContext servletContext)
  {
    if (hasCurrent())
    {
      return false;
    }
    new ServletADFContext().setAsCurrent();
    return true;
  }
}
