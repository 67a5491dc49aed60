package oracle.adf.controller.metadata.model;

/**
 * Metadata of a save-point-restore activity.
 */
public interface SavePointRestore
{
  /**
   * Returns the id of the save point to restore: an EL expression or a literal (the
   * &lt;save-point-id&gt; element).
   */
  public String getSavePointId();
}
