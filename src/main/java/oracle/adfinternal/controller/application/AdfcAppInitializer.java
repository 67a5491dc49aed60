package oracle.adfinternal.controller.application;

import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The one-time initialization of the controller in a web application. AdfcContext runs
 * {@link #initialize()} on the first request, with the request's ExternalContext attached
 * to the thread.
 */
public final class AdfcAppInitializer
{
  private AdfcAppInitializer()
  {
  }

  /**
   * @return true until the application has been initialized
   */
  public static boolean isInitializationNeeded()
  {
    return !sInitialized;
  }

  /**
   * Initializes the application once: creates the metadata service, so that a
   * configuration error shows in the log at the first request.
   */
  public static synchronized void initialize()
  {
    if (sInitialized)
    {
      return;
    }
    try
    {
      MetadataService.getInstance();
    }
    catch (RuntimeException e)
    {
      // every request that needs metadata will report the failure again
      LOG.warning("ADFc: the metadata service could not be created", e);
    }
    sInitialized = true;
  }

  /**
   * @return false: the application runs on a single web server, its sessions are not
   *   replicated
   */
  public static boolean isWebserverClustered()
  {
    return false;
  }

  private static volatile boolean sInitialized = false;
  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcAppInitializer.class);
}
