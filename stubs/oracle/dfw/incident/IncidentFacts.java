/* Stand-in for the Oracle Diagnostic Framework (oracle.dfw); see DiagnosticDump. */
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
