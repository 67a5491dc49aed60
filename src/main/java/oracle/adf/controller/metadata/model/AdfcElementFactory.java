package oracle.adf.controller.metadata.model;

/**
 * Creates new metadata elements in a mutable document, ready to be added to its model
 * objects (for example {@link UrlView} parameters or a task flow's reentry policy).
 */
public interface AdfcElementFactory
{
  /**
   * Creates a url-parameter element.
   * @return the parameter, or null if it cannot be created
   */
  public UrlParameter createUrlParameter(String name, String valueExpression);

  /**
   * Creates a bookmark element with no parameters.
   */
  public Bookmark createBookmark();

  /**
   * Creates a task-flow-reentry element.
   * @param allowed false for reentry-not-allowed
   * @param outcomeDependent true for reentry-outcome-dependent
   */
  public TaskFlowReentry createTaskFlowReentry(boolean allowed, boolean outcomeDependent);
}
