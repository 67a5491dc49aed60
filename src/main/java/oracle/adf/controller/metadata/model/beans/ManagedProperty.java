package oracle.adf.controller.metadata.model.beans;

import oracle.adf.controller.metadata.model.UIInfo;

/**
 * A managed-property of a managed bean.
 */
public interface ManagedProperty extends UIInfo, ListEntriesHolder, MapEntriesHolder
{
  /**
   * Returns the property name.
   */
  public String getName();

  /**
   * Returns what the property is set to.
   */
  public ManagedPropertyType getType();

  /**
   * Returns the value (EL expression or literal) for a {@link ManagedPropertyType#VALUE}
   * property, otherwise null.
   */
  public String getValue();
}
