/* Stand-in for the Oracle Diagnostic Framework (oracle.dfw); see DiagnosticDump. */
package oracle.dfw.dump;

import oracle.dfw.incident.IncidentFacts;

/** What a dump is taken for. */
public class DumpContext
{
  public DumpContext(IncidentFacts incidentFacts)
  {
    mIncidentFacts = incidentFacts;
  }

  public IncidentFacts getIncidentFacts()
  {
    return mIncidentFacts;
  }

  private final IncidentFacts mIncidentFacts;
}
