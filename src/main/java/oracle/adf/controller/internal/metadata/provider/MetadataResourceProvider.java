package oracle.adf.controller.internal.metadata.provider;

import java.util.List;

/**
 * The older provider API.
 * @deprecated use {@link oracle.adf.controller.metadata.provider.MetadataResourceProvider}
 */
@Deprecated
public interface MetadataResourceProvider
{
  /**
   * Returns the resources of a document name (one per document found).
   */
  public List<? extends MetadataResource> getResources(String resourceName);
}
