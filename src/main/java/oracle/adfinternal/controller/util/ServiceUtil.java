package oracle.adfinternal.controller.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import oracle.adf.share.logging.ADFLogger;

/**
 * Finds the implementations of a service that the application declares in
 * <code>META-INF/services/&lt;service name&gt;</code> files, through
 * {@link ServiceLoader} and the context class loader.
 */
public final class ServiceUtil
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(ServiceUtil.class);

  private ServiceUtil()
  {
  }

  /**
   * Returns a new instance of each implementation of a service, in the order
   * the service files list them. Implementations that cannot be loaded or
   * created are logged and skipped.
   * @param serviceName the class name of the service type
   * @return the instances; an empty list if the service type cannot be loaded
   *         or has no implementation. Never null; never throws.
   */
  @SuppressWarnings("unchecked")
  public static <T> List<T> getServices(String serviceName)
  {
    if (serviceName == null)
    {
      return Collections.emptyList();
    }
    List<T> services = new ArrayList<T>();
    try
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null)
      {
        loader = ServiceUtil.class.getClassLoader();
      }
      Class<?> serviceType = Class.forName(serviceName, false, loader);
      Iterator<?> iterator = ServiceLoader.load(serviceType, loader).iterator();
      while (true)
      {
        try
        {
          if (!iterator.hasNext())
          {
            break;
          }
          services.add((T)iterator.next());
        }
        catch (ServiceConfigurationError e)
        {
          LOG.warning("ADFc: cannot load an implementation of service " + serviceName, e);
        }
      }
    }
    catch (Throwable t)
    {
      // Also LinkageError: a broken service must not break the controller.
      LOG.warning("ADFc: cannot look up the implementations of service " + serviceName, t);
    }
    if (LOG.isFine() && !services.isEmpty())
    {
      LOG.fine(String.format("ADFc: found %d implementation(s) of service %s.",
                             services.size(), serviceName));
    }
    return services;
  }
}
