/* Stand-in for the Oracle Diagnostic Framework (oracle.dfw); see DiagnosticDump. */
package oracle.dfw.dump;

/** The text a dump wrote. */
public class DumpResult
{
  public DumpResult(String text)
  {
    mText = text;
  }

  public String getText()
  {
    return mText;
  }

  private final String mText;
}
