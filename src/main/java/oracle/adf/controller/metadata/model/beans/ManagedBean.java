package oracle.adf.controller.metadata.model.beans;

import java.util.List;

import oracle.adf.controller.metadata.model.UIInfo;

/**
 * A managed-bean of a task flow. A bean whose class is a List or Map may have list or map
 * entries instead of properties.
 */
public interface ManagedBean extends UIInfo, ListEntriesHolder, MapEntriesHolder
{
  /**
   * Returns the bean name.
   */
  public String getName();

  /**
   * Returns the bean class name.
   */
  public String getBeanClass();

  /**
   * Returns the scope the bean lives in.
   */
  public ManagedBeanScopeType getScope();

  /**
   * Returns the managed properties in document order; empty if there are none.
   */
  public List<ManagedProperty> getManagedProperties();
}
