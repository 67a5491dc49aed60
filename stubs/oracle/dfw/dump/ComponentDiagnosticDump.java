/* Stand-in for the Oracle Diagnostic Framework (oracle.dfw); see DiagnosticDump. */
package oracle.dfw.dump;

/** Base class of the dumps that a component contributes. */
public abstract class ComponentDiagnosticDump implements DiagnosticDump
{
  public abstract String getOwner();

  public abstract String getName();
}
