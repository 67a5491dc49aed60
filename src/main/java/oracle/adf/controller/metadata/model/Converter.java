package oracle.adf.controller.metadata.model;

/**
 * A parameter whose string form is converted by a URL parameter converter.
 */
public interface Converter
{
  /**
   * Returns the EL expression of the converter, or null.
   */
  public String getConverter();

  public ParsingContext getParsingContext();
}
