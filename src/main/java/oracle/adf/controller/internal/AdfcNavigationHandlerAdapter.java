package oracle.adf.controller.internal;

/**
 * Turns a navigation handler service object into an {@link AdfcNavigationHandler}.
 */
public final class AdfcNavigationHandlerAdapter
{
  private AdfcNavigationHandlerAdapter()
  {
  }

  /**
   * @param service a service loaded as an AdfcNavigationHandler, may be null
   * @return the navigation handler, or null
   */
  public static AdfcNavigationHandler adapt(Object service)
  {
    return (AdfcNavigationHandler)service;
  }
}
