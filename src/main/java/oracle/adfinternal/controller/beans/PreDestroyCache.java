package oracle.adfinternal.controller.beans;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per class, the @PreDestroy methods of its beans, so that
 * {@link AnnotationUtils#runPreDestroyIfSpecified} looks each class up only once. It is
 * kept in the session (session key "oracle.adf.controller.managedBeanPreDestroy"); the
 * looked-up methods are not serialized and are looked up again after the session moves.
 */
public final class PreDestroyCache
  implements Serializable
{
  public PreDestroyCache()
  {
  }

  /**
   * @return the @PreDestroy methods of the class, or null if the class was not looked up
   */
  List<Method> get(Class<?> clazz)
  {
    return getMethods().get(clazz);
  }

  void put(Class<?> clazz, List<Method> methods)
  {
    getMethods().put(clazz, methods);
  }

  private synchronized ConcurrentHashMap<Class<?>, List<Method>> getMethods()
  {
    if (mMethods == null)
    {
      mMethods = new ConcurrentHashMap<Class<?>, List<Method>>();
    }
    return mMethods;
  }

  private transient ConcurrentHashMap<Class<?>, List<Method>> mMethods;
  private static final long serialVersionUID = 1L;
}
