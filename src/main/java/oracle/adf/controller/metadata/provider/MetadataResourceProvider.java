package oracle.adf.controller.metadata.provider;

import java.util.List;

/**
 * Reads metadata documents and parses them into {@link MetadataResource}s.
 */
public interface MetadataResourceProvider
{
  /**
   * Returns the resources of a document name (one per document found).
   * @throws oracle.adf.controller.ControllerException if the document does not exist
   */
  public List<MetadataResource> getResources(String resourceName);

  /**
   * Returns the resources of an adfc-config document name; a missing optional document
   * gives an empty list.
   */
  public List<MetadataResource> getBootstrapResources(String resourceName);

  /**
   * Rereads the provider's settings and forgets what it cached.
   */
  public void reinitialize();

  /**
   * Tells whether any of the documents has changed since it was read.
   */
  public boolean detectChanges(List<String> resourceNames);

  /**
   * Returns the mutable mobile resource for a configuration.
   */
  public MetadataResourceMobile getMobileMutableResource(ParsingConfig config);

  /**
   * Returns the resources for a configuration (mutable or not).
   */
  public List<MetadataResource> getMetadataResources(ParsingConfig config);
}
