package oracle.adf.controller.metadata.model;

/**
 * A parameter of a URL (of a url-view activity or a bookmark).
 */
public interface UrlParameter extends NodeHolder, Converter
{
  public String getName();

  /**
   * Returns the EL expression of the value.
   */
  public String getValueExpression();
}
