package oracle.adfinternal.controller.metadata;

import oracle.adf.controller.metadata.MetadataService;

/**
 * Lets {@link MetadataService#getInstance()} create the service implementation, whose
 * factory method is package private.
 */
public final class MetadataServiceFactory
{
  private MetadataServiceFactory()
  {
  }

  /**
   * Creates the metadata service with the providers the system properties name (or the
   * default ones).
   * @return the service, or null if a provider cannot be instantiated
   */
  public static MetadataService createMetadataService()
  {
    return MetadataServiceImpl.createInstance(null, null);
  }
}
