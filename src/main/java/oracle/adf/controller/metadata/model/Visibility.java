package oracle.adf.controller.metadata.model;

/**
 * The visibility of a task flow: whether it may be invoked from a URL.
 */
public interface Visibility extends NodeHolder
{
  /**
   * Returns whether the task flow may be invoked from a URL; never null.
   */
  public UrlInvokeType invokeUrlAllowed();
}
