/*
 * Stand-in for the Oracle Diagnostic Framework (oracle.dfw), which no public registry serves.
 * An application server runs diagnostic dumps through it; here a caller runs one itself
 * and reads the text it wrote.
 */
package oracle.dfw.dump;

/** Base class of the dumps that a component contributes. */
public abstract class ComponentDiagnosticDump implements DiagnosticDump
{
  public abstract String getOwner();

  public abstract String getName();
}
