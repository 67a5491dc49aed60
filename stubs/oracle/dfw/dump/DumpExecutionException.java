/* Stand-in for the Oracle Diagnostic Framework (oracle.dfw); see DiagnosticDump. */
package oracle.dfw.dump;

public class DumpExecutionException extends Exception
{
  private static final long serialVersionUID = 1L;
}
