package demo;

import java.io.IOException;

import javax.faces.FacesException;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import oracle.adfinternal.controller.util.diagnostic.AdfcDiagnosticDump;

import oracle.dfw.dump.DumpContext;
import oracle.dfw.incident.IncidentFacts;

/**
 * Plays the diagnostic framework of an application server: a request for any page with
 * the parameter adf.dump (e.g. /faces/orders/list?_adf.ctrl-state=...&amp;adf.dump) answers
 * with the controller's diagnostic dump, taken synchronously in that request, as plain text.
 */
public class DiagnosticDumpListener implements PhaseListener
{
  public PhaseId getPhaseId()
  {
    return PhaseId.RENDER_RESPONSE;
  }

  public void beforePhase(PhaseEvent event)
  {
    FacesContext fc = event.getFacesContext();
    ExternalContext ec = fc.getExternalContext();
    if (!ec.getRequestParameterMap().containsKey("adf.dump"))
      return;
    try
    {
      String text = new AdfcDiagnosticDump().executeDump(new DumpContext(new IncidentFacts(true)))
        .getText();
      ec.setResponseContentType("text/plain;charset=UTF-8");
      ec.getResponseOutputWriter().write(text);
    }
    catch (Exception e)
    {
      throw new FacesException(e);
    }
    fc.responseComplete();
  }

  public void afterPhase(PhaseEvent event)
  {
  }

  private static final long serialVersionUID = 1L;
}
