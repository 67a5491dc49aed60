package oracle.adfinternal.controller.util;

/**
 * A controller object kept in the HTTP session that knows whether it changed since it
 * was last replicated.
 */
public interface ControllerSessionObject
{
  /**
   * @return true if the object changed since the dirty state was last reset
   */
  boolean isDirty();

  /**
   * Marks the object as unchanged.
   */
  void resetDirtyState();
}
