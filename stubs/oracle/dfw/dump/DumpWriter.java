/* Stand-in for the Oracle Diagnostic Framework (oracle.dfw); see DiagnosticDump. */
package oracle.dfw.dump;

/** Collects the lines of a dump. */
public class DumpWriter
{
  public DumpWriter(DumpContext context)
  {
  }

  public void dumpln(String line)
  {
    mText.append(line).append('\n');
  }

  public void dumpln()
  {
    mText.append('\n');
  }

  public DumpResult getDumpResult()
  {
    return new DumpResult(mText.toString());
  }

  private final StringBuilder mText = new StringBuilder();
}
