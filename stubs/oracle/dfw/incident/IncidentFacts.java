/*
 * Stand-in for the Oracle Diagnostic Framework (oracle.dfw), which no public registry serves.
 * An application server runs diagnostic dumps through it; here a caller runs one itself
 * and reads the text it wrote.
 */
package oracle.dfw.incident;

/** Facts about the incident a dump is taken for. */
public class IncidentFacts
{
  /**
   * @param synchronous true if the dump runs on the thread, and in the request, where the
   *        incident happened
   */
  public IncidentFacts(boolean synchronous)
  {
    mSynchronous = synchronous;
  }

  public boolean isSynchronous()
  {
    return mSynchronous;
  }

  private final boolean mSynchronous;
}
