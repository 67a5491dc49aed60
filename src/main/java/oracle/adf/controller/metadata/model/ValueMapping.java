package oracle.adf.controller.metadata.model;

/**
 * Maps a parameter of a task flow call to an EL expression.
 */
public interface ValueMapping extends NodeHolder
{
  /**
   * Returns the name of the parameter or return value.
   */
  public String getValueName();

  /**
   * Returns the EL expression (evaluated for input parameters, assigned for return values).
   */
  public String getValueExpression();

  /**
   * Tells whether the value is copied rather than passed by reference (&lt;pass-by-value/&gt;).
   */
  public boolean passByValue();
}
