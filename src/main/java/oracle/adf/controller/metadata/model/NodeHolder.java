package oracle.adf.controller.metadata.model;

import org.w3c.dom.Node;

/**
 * A metadata object that may be backed by a node of the XML document it was parsed from.
 */
public interface NodeHolder
{
  /**
   * Returns the DOM node of this object, or null when the document was not parsed as
   * mutable.
   */
  public Node getNode();

  /**
   * Returns the value of the "id" attribute of this object's element, or null.
   */
  public String getIdAttribute();
}
