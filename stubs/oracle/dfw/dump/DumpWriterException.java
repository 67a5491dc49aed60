/*
 * Stand-in for the Oracle Diagnostic Framework (oracle.dfw), which no public registry serves.
 * An application server runs diagnostic dumps through it; here a caller runs one itself
 * and reads the text it wrote.
 */
package oracle.dfw.dump;

public class DumpWriterException extends Exception
{
  public DumpWriterException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
