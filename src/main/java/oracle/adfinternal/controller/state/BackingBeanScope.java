package oracle.adfinternal.controller.state;

import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;

/**
 * The backingBeanScope of one component (for example a region) for one request.
 *
 * @see BackingBeanScopeProviderImpl
 */
public class BackingBeanScope extends ScopeMap
{
  /**
   * @param scopeId the id of the scope, e.g. the client id of a region
   */
  public BackingBeanScope(String scopeId)
  {
    mScopeId = scopeId;
  }

  @Override
  Map<String, Object> getScopeMap()
  {
    return mScopeMap;
  }

  @Override
  boolean shouldIncludeHigherScopes()
  {
    return false;
  }

  @Override
  ManagedBeanScopeType getManagedBeanScopeType()
  {
    return ManagedBeanScopeType.backingBean;
  }

  @Override
  public String toString()
  {
    return "backingBeanScope[" + mScopeId + "]" + mScopeMap;
  }

  private final String mScopeId;
  private final Map<String, Object> mScopeMap = new HashMap<String, Object>();
}
