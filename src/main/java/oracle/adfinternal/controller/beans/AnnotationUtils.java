package oracle.adfinternal.controller.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Runs the lifecycle annotations of beans.
 */
public final class AnnotationUtils
{
  private AnnotationUtils()
  {
  }

  /**
   * Invokes the @PreDestroy methods of a bean, those of its superclasses first. A method
   * overridden in a subclass runs only as the subclass declares it. A failing method is
   * logged and does not stop the others.
   * @param bean the bean; nothing happens for null
   * @param name the name under which the bean is kept, for the log
   * @param cache remembers the @PreDestroy methods of each class
   */
  public static void runPreDestroyIfSpecified(Object bean, String name, PreDestroyCache cache)
  {
    if (bean == null)
    {
      return;
    }
    for (Method method : cache.getMethods(bean.getClass()))
    {
      try
      {
        method.invoke(bean);
      }
      catch (InvocationTargetException | IllegalAccessException e)
      {
        LOG.warning("ADFc: @PreDestroy method " + method + " of bean " + name + " failed", e);
      }
    }
  }

  /**
   * @return the @PreDestroy methods of the class and its superclasses, superclass methods
   *   first; instance methods without parameters only
   */
  static List<Method> findPreDestroyMethods(Class<?> clazz)
  {
    List<Class<?>> hierarchy = new ArrayList<Class<?>>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
    {
      hierarchy.add(0, c);
    }

    // keyed so that an overriding method replaces the one it overrides
    Map<String, Method> found = new LinkedHashMap<String, Method>();
    for (Class<?> c : hierarchy)
    {
      for (Method method : c.getDeclaredMethods())
      {
        int mod = method.getModifiers();
        if (Modifier.isStatic(mod) || method.getParameterCount() != 0)
        {
          continue;
        }
        String key = Modifier.isPrivate(mod) ? c.getName() + "#" + method.getName()
                                             : method.getName();
        // overridden without the annotation, the superclass method does not run
        found.remove(key);
        if (method.isAnnotationPresent(PreDestroy.class))
        {
          method.setAccessible(true);
          found.put(key, method);
        }
      }
    }
    return new ArrayList<Method>(found.values());
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AnnotationUtils.class);
}
