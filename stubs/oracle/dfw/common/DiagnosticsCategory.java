/* Stand-in for the Oracle Diagnostic Framework (oracle.dfw); see DiagnosticDump. */
package oracle.dfw.common;

/** Categories of diagnostic dumps. */
public enum DiagnosticsCategory
{
  PROCESS
}
