/*
 * Each of the three navigation methods asks the controller first, and only when the outcome is not
 * null (for the set of cases, when a FacesContext exists) and the controller has set up the
 * current request. Otherwise, or when the controller gives no answer, the wrapped JSF handler
 * decides.
 */
package oracle.adfinternal.controller.application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.application.ConfigurableNavigationHandlerWrapper;
import javax.faces.application.NavigationCase;
import javax.faces.application.NavigationHandler;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.state.AdfcContext;

/**
 * Hands JSF action outcomes to the controller, which routes them along the control-flow
 * rules of the current task flow. Outcomes the controller does not route go on to the JSF
 * navigation handler it wraps.
 */
public class NavigationHandlerImpl extends ConfigurableNavigationHandlerWrapper
{
  /**
   * @param wrapped the JSF navigation handler, which is a ConfigurableNavigationHandler
   */
  public NavigationHandlerImpl(NavigationHandler wrapped)
  {
    // A handler that is not a ConfigurableNavigationHandler fails here with a ClassCastException.
    mWrapped = (ConfigurableNavigationHandler)wrapped;
  }

  @Override
  public ConfigurableNavigationHandler getWrapped()
  {
    return mWrapped;
  }

  @Override
  public void handleNavigation(FacesContext fc, String fromAction, String outcome)
  {
    ExternalContext ec = fc.getExternalContext();
    // performControlFlow returns true when the controller routed the outcome; false passes it on
    // to JSF.
    if (outcome != null && AdfcContext.isRequestInitialized(ec) &&
        ControlFlowEngine.getInstance().performControlFlow(AdfcContext.getCurrentInstance(ec),
                                                           fromAction, outcome))
    {
      return;
    }
    mWrapped.handleNavigation(fc, fromAction, outcome);
  }

  @Override
  public NavigationCase getNavigationCase(FacesContext fc, String fromAction, String outcome)
  {
    ExternalContext ec = fc.getExternalContext();
    NavigationCase navigationCase = null;
    // A case from the controller takes precedence over a JSF case for the same outcome.
    if (outcome != null && AdfcContext.isRequestInitialized(ec))
    {
      navigationCase = ControlFlowEngine.getInstance().getNavigationCase(
        AdfcContext.getCurrentInstance(ec), fromAction, outcome);
    }
    return (navigationCase != null) ? navigationCase :
      mWrapped.getNavigationCase(fc, fromAction, outcome);
  }

  @Override
  public Map<String, Set<NavigationCase>> getNavigationCases()
  {
    // The copy keeps the wrapped handler's map unchanged.
    Map<String, Set<NavigationCase>> cases =
      new HashMap<String, Set<NavigationCase>>(mWrapped.getNavigationCases());
    FacesContext fc = FacesContext.getCurrentInstance();
    // Outside a controller request only the JSF cases are returned.
    if (fc != null && AdfcContext.isRequestInitialized(fc.getExternalContext()))
    {
      for (Map.Entry<String, Set<NavigationCase>> entry:
           ControlFlowEngine.getInstance().getNavigationCases().entrySet())
      {
        // A key in both maps gets a fresh set holding both, e.g. JSF "/a"→{c1} and controller
        // "/a"→{c2} give "/a"→{c1, c2}, leaving the original sets unchanged.
        Set<NavigationCase> merged = new HashSet<NavigationCase>(entry.getValue());
        Set<NavigationCase> existing = cases.get(entry.getKey());
        if (existing != null)
          merged.addAll(existing);
        cases.put(entry.getKey(), merged);
      }
    }
    return cases;
  }

  private final ConfigurableNavigationHandler mWrapped;
}
