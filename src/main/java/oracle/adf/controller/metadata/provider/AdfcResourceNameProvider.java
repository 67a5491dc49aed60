package oracle.adf.controller.metadata.provider;

import java.util.List;

/**
 * Gives the names of the documents that make up the unbounded task flow.
 */
public interface AdfcResourceNameProvider
{
  /**
   * Returns the document names in load order (a later definition wins); a new mutable list
   * on every call, since callers add names to it.
   */
  public List<String> getAdfcResourceNames();
}
