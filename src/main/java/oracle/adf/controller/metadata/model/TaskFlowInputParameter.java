package oracle.adf.controller.metadata.model;

/**
 * An input parameter definition of a task flow.
 */
public interface TaskFlowInputParameter extends NamedParameter, Converter
{
  /**
   * Tells whether the caller must pass a value (&lt;required/&gt;).
   */
  public boolean isRequired();
}
