package oracle.adfinternal.controller.util.diagnostic;

import oracle.dfw.dump.DumpWriter;

/**
 * Handles the generation of a diagnostic dump to a DumpWriter.
 */
public interface Dumpable
{
  /**
   * Method to dump information to a DumpWriter.
   * @param dw DumpWriter instance to dump to.
   */
  public void dump(DumpWriter dw);
}
