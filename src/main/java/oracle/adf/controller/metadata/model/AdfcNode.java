package oracle.adf.controller.metadata.model;

/**
 * A metadata object that knows the context (document, task flow) it was parsed in.
 */
public interface AdfcNode extends NodeHolder
{
  /**
   * Returns the context this object was parsed in.
   */
  public ParsingContext getParsingContext();
}
