package oracle.adf.controller.metadata.model.beans;

import oracle.adf.controller.metadata.model.NodeHolder;

/**
 * A map-entry element: a key and a &lt;value&gt; or &lt;null-value/&gt;.
 */
public interface MapEntry extends NodeHolder
{
  public String getKey();

  /**
   * Returns the value (EL expression or literal), or null for a null value.
   */
  public String getValue();

  public boolean isNullValue();
}
