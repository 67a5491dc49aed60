package oracle.adf.controller.metadata.model;

/**
 * A named value of a task flow, such as a return value definition.
 */
public interface NamedParameter extends NodeHolder
{
  public String getName();

  /**
   * Returns the EL expression of the value, or null.
   */
  public String getValueExpression();

  /**
   * Returns the class name of the value (the &lt;class&gt; element), or null.
   */
  public String getType();
}
