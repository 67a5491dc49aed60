/*
 * Stand-in for the Oracle Diagnostic Framework (oracle.dfw), which no public registry serves.
 * An application server runs diagnostic dumps through it; here a caller runs one itself
 * and reads the text it wrote.
 */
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
