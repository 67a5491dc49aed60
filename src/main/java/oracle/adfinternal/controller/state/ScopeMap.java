package oracle.adfinternal.controller.state;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adfinternal.controller.beans.ManagedBeanFactory;

/**
 * Base class of the controller's scopes (pageFlowScope, viewScope, backingBeanScope):
 * a map of named values whose every operation works on the map given by
 * {@link #getScopeMap()}.
 */
public abstract class ScopeMap extends AbstractMap<String, Object>
{
  /**
   * @return the map holding the values of the scope
   */
  abstract Map<String, Object> getScopeMap();

  /**
   * @return true if a lookup in this scope should go on in the scopes above it
   */
  abstract boolean shouldIncludeHigherScopes();

  /**
   * @return the managed-bean scope this scope stands for
   */
  abstract ManagedBeanScopeType getManagedBeanScopeType();

  /**
   * Returns the value of a name; a managed bean declared with this scope under that name is
   * created and kept on its first lookup.
   */
  @Override
  public Object get(Object key)
  {
    Object value = getScopeMap().get(key);
    if (value == null && key instanceof String)
    {
      ManagedBean bean = ManagedBeanFactory.findManagedBean((String)key);
      if (bean != null && bean.getScope() == getManagedBeanScopeType())
      {
        value = ManagedBeanFactory.createManagedBean(bean);
        put((String)key, value);
      }
    }
    return value;
  }

  @Override
  public boolean containsKey(Object key)
  {
    return getScopeMap().containsKey(key);
  }

  @Override
  public boolean containsValue(Object value)
  {
    return getScopeMap().containsValue(value);
  }

  @Override
  public int size()
  {
    return getScopeMap().size();
  }

  @Override
  public boolean isEmpty()
  {
    return getScopeMap().isEmpty();
  }

  @Override
  public Object put(String key, Object value)
  {
    return getScopeMap().put(key, value);
  }

  @Override
  public void putAll(Map<? extends String, ? extends Object> map)
  {
    getScopeMap().putAll(map);
  }

  @Override
  public Object remove(Object key)
  {
    return getScopeMap().remove(key);
  }

  @Override
  public void clear()
  {
    getScopeMap().clear();
  }

  @Override
  public Set<String> keySet()
  {
    return getScopeMap().keySet();
  }

  @Override
  public Collection<Object> values()
  {
    return getScopeMap().values();
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet()
  {
    return getScopeMap().entrySet();
  }
}
