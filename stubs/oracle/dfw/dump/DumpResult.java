/*
 * Stand-in for the Oracle Diagnostic Framework (oracle.dfw), which no public registry serves.
 * An application server runs diagnostic dumps through it; here a caller runs one itself
 * and reads the text it wrote.
 */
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
