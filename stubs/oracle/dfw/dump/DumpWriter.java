/*
 * Stand-in for the Oracle Diagnostic Framework (oracle.dfw), which no public registry serves.
 * An application server runs diagnostic dumps through it; here a caller runs one itself
 * and reads the text it wrote.
 */
package oracle.dfw.dump;

/** Collects the lines of a dump. */
public class DumpWriter
{
  public DumpWriter(DumpContext context)
    throws DumpWriterException
  {
    if (context == null)
      throw new DumpWriterException("No dump context");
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
