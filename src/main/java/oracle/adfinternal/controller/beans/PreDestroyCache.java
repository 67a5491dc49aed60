package oracle.adfinternal.controller.beans;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per class, the @PreDestroy methods of its beans, so that
 * {@link AnnotationUtils#runPreDestroyIfSpecified} looks each class up only once. It is
 * kept in the session; the looked-up methods are not serialized and are looked up again
 * after the session moves.
 */
public final class PreDestroyCache
  implements Serializable
{
  /**
   * @return the @PreDestroy methods of the class, looked up on first use
   */
  synchronized List<Method> getMethods(Class<?> clazz)
  {
    if (mMethods == null)
    {
      mMethods = new ConcurrentHashMap<Class<?>, List<Method>>();
    }
    return mMethods.computeIfAbsent(clazz, AnnotationUtils::findPreDestroyMethods);
  }

  private transient Map<Class<?>, List<Method>> mMethods;
  private static final long serialVersionUID = 1L;
}
