/*
 * Stand-in for the Oracle Diagnostic Framework (oracle.dfw), which no public registry serves.
 * An application server runs diagnostic dumps through it; here a caller runs one itself
 * and reads the text it wrote.
 */
package oracle.dfw.dump;

/** A diagnostic dump. */
public interface DiagnosticDump
{
  /** Whether a dump runs where the incident happened, or later. */
  public enum DumpRunMode
  {
    SYNCHRONOUS
  }

  DumpResult executeDump(DumpContext context)
    throws DumpExecutionException, DumpWriterException;
}
