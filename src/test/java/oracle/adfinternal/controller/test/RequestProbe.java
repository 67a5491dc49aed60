package oracle.adfinternal.controller.test;

import java.util.function.Function;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * Runs a test's code inside a request of the sample application, after the controller has
 * synchronized its state with the view, as code of the application would run.
 */
public class RequestProbe implements PhaseListener
{
  /**
   * GETs the given page with ?probe and runs the task in that request.
   * @return what the task returned
   */
  public static synchronized <T> T run(Browser browser, String page, Function<FacesContext, T> task)
  {
    // Synchronized, because one static task, result and error serve one run at a time. browser.get
    // blocks until the response, so the result is set once it returns.
    sTask = task;
    sResult = null;
    sError = null;
    try
    {
      browser.get(page + (page.contains("?") ? "&" : "?") + "probe");
    }
    finally
    {
      // Cleared even on failure, so later requests cannot run a stale task.
      sTask = null;
    }
    if (sError != null)
      throw new AssertionError("The probe failed in the request", sError);
    @SuppressWarnings("unchecked")
    T result = (T)sResult;
    return result;
  }

  public PhaseId getPhaseId()
  {
    // Runs before the page renders, after the controller has restored its state for the request.
    return PhaseId.RENDER_RESPONSE;
  }

  public void beforePhase(PhaseEvent event)
  {
    FacesContext fc = event.getFacesContext();
    Function<FacesContext, ?> task = sTask;
    // Needs both a pending task and the probe parameter, so other requests during a run do not run
    // the task.
    if (task != null && fc.getExternalContext().getRequestParameterMap().containsKey("probe"))
    {
      try
      {
        sResult = task.apply(fc);
      }
      catch (Throwable t)
      {
        // Caught here so the page still renders; run rethrows the error in the test's thread.
        sError = t;
      }
    }
  }

  public void afterPhase(PhaseEvent event)
  {
  }

  private static volatile Function<FacesContext, ?> sTask;
  private static volatile Object sResult;
  private static volatile Throwable sError;
  private static final long serialVersionUID = 1L;
}
