package oracle.adf.controller.metadata.model.beans;

import oracle.adf.controller.metadata.model.NodeHolder;

/**
 * An entry of a list-entries element: a &lt;value&gt; or a &lt;null-value/&gt;.
 */
public interface CollectionEntry extends NodeHolder
{
  /**
   * Returns the value (EL expression or literal), or null for a null value.
   */
  public String getValue();

  public boolean isNullValue();
}
