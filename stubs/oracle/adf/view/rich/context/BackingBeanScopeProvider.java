/*
 * Stand-in for ADF Faces' BackingBeanScopeProvider
 * (oracle.adf.view.rich.context.BackingBeanScopeProvider): provides the backing bean scope,
 * a scope per region (or per page) in the current request. Regions begin and end their
 * scope around their processing. The controller's BackingBeanScopeProviderImpl implements it.
 */
package oracle.adf.view.rich.context;

import java.util.Map;

public abstract class BackingBeanScopeProvider
{
  /**
   * Makes the scope of the given id the current one until the matching {@link #end()}.
   */
  public abstract void begin(String scopeId);

  /**
   * Ends the scope begun last.
   */
  public abstract void end();

  /**
   * @return the current backing bean scope
   */
  public abstract Map<String, Object> getCurrentScope();
}
