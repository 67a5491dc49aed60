package oracle.adfinternal.controller.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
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
    Class<?> clazz = bean.getClass();
    List<Method> methods = cache.get(clazz);
    if (methods == null)
    {
      methods = findPreDestroyMethods(clazz);
      cache.put(clazz, methods);
    }
    for (Method method : methods)
    {
      try
      {
        if (LOG.isFine())
        {
          LOG.fine("ADFc: running @PreDestroy method " + method.getName() + " of bean " + name);
        }
        method.invoke(bean);
      }
      catch (InvocationTargetException e)
      {
        LOG.warning("ADFc: @PreDestroy method " + method + " of bean " + name + " failed",
                    e.getCause());
      }
      catch (IllegalAccessException | RuntimeException e)
      {
        LOG.warning("ADFc: cannot run @PreDestroy method " + method + " of bean " + name, e);
      }
    }
  }

  /**
   * @return the @PreDestroy methods of the class and its superclasses, superclass methods
   *   first; instance methods without parameters only
   */
  private static List<Method> findPreDestroyMethods(Class<?> clazz)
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
        if (method.isAnnotationPresent(PreDestroy.class))
        {
          try
          {
            method.setAccessible(true);
          }
          catch (RuntimeException e)
          {
            LOG.warning("ADFc: @PreDestroy method " + method + " is not accessible", e);
            continue;
          }
          found.remove(key);
          found.put(key, method);
        }
        else
        {
          // overridden without the annotation: the superclass method does not run
          found.remove(key);
        }
      }
    }
    return found.isEmpty() ? Collections.<Method>emptyList()
                           : Collections.unmodifiableList(new ArrayList<Method>(found.values()));
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AnnotationUtils.class);
}
