package oracle.adfinternal.controller.util;

import java.util.ArrayList;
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
   * Returns a new instance of each implementation of a service, in the order the service
   * files list them.
   * @param serviceName the class name of the service type
   * @return the instances; an empty list if the service cannot be looked up, which is
   *         logged
   */
  @SuppressWarnings("unchecked")
  public static <T> List<T> getServices(String serviceName)
  {
    List<T> services = new ArrayList<T>();
    try
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      for (Object service : ServiceLoader.load(Class.forName(serviceName, false, loader), loader))
      {
        services.add((T)service);
      }
    }
    catch (ClassNotFoundException | RuntimeException | ServiceConfigurationError e)
    {
      LOG.warning("ADFc: cannot look up the implementations of service " + serviceName, e);
    }
    return services;
  }
}
