package oracle.adf.controller.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.faces.context.FacesContext;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Turns a navigation handler service object into an
 * {@link AdfcNavigationHandler}. An AdfcNavigationHandler is returned as it
 * is; any other object that has public methods
 * <code>handleNavigation(FacesContext, String, String)</code> returning an
 * ActivityId and <code>getActivity(FacesContext, ActivityId)</code> returning
 * an Activity (for example an AdfcNavigationHandler of another class loader)
 * is wrapped, its methods called by reflection.
 */
public final class AdfcNavigationHandlerAdapter
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcNavigationHandlerAdapter.class);

  private AdfcNavigationHandlerAdapter()
  {
  }

  /**
   * @param service the service object, may be null
   * @return the navigation handler, or null if the object is null or has not
   *         the methods of a navigation handler
   */
  public static AdfcNavigationHandler adapt(Object service)
  {
    if (service == null)
    {
      return null;
    }
    if (service instanceof AdfcNavigationHandler)
    {
      return (AdfcNavigationHandler)service;
    }
    Method handleNavigation = findMethod(service.getClass(), "handleNavigation", 3);
    Method getActivity = findMethod(service.getClass(), "getActivity", 2);
    if ((handleNavigation == null) || (getActivity == null))
    {
      LOG.warning("ADFc: ignoring navigation handler service of type " +
                  service.getClass().getName() +
                  ": it has no handleNavigation/getActivity methods.");
      return null;
    }
    return new ReflectiveNavigationHandler(service, handleNavigation, getActivity);
  }

  /**
   * @return the public method with that name and number of parameters whose
   *         first parameter takes a FacesContext, or null
   */
  private static Method findMethod(Class<?> type, String name, int parameterCount)
  {
    for (Method method: type.getMethods())
    {
      Class<?>[] parameterTypes = method.getParameterTypes();
      if (method.getName().equals(name) && (parameterTypes.length == parameterCount) &&
          parameterTypes[0].isAssignableFrom(FacesContext.class))
      {
        return method;
      }
    }
    return null;
  }

  /**
   * A navigation handler that delegates to the methods of another object.
   */
  private static final class ReflectiveNavigationHandler extends AdfcNavigationHandler
  {
    ReflectiveNavigationHandler(Object target, Method handleNavigation, Method getActivity)
    {
      mTarget = target;
      mHandleNavigation = handleNavigation;
      mGetActivity = getActivity;
    }

    @Override
    public ActivityId handleNavigation(FacesContext context, String fromAction, String outcome)
    {
      Object result = invoke(mHandleNavigation, context, fromAction, outcome);
      return (result instanceof ActivityId) ? (ActivityId)result : null;
    }

    @Override
    public Activity getActivity(FacesContext context, ActivityId activityId)
    {
      Object result = invoke(mGetActivity, context, activityId);
      return (result instanceof Activity) ? (Activity)result : null;
    }

    private Object invoke(Method method, Object... args)
    {
      try
      {
        return method.invoke(mTarget, args);
      }
      catch (InvocationTargetException e)
      {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException)
        {
          throw (RuntimeException)cause;
        }
        if (cause instanceof Error)
        {
          throw (Error)cause;
        }
        throw new IllegalStateException(cause);
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
      catch (IllegalArgumentException e)
      {
        // The target's parameter types do not accept these arguments.
        LOG.warning("ADFc: cannot call " + method + " of the navigation handler service", e);
        return null;
      }
    }

    private final Object mTarget;
    private final Method mHandleNavigation;
    private final Method mGetActivity;
  }
}
