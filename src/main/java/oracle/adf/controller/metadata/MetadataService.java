package oracle.adf.controller.metadata;

import java.util.List;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adfinternal.controller.metadata.MetadataServiceFactory;

/**
 * Gives the controller's metadata: activities, the unbounded task flow and the bounded
 * task flow definitions. One instance serves the whole application.
 */
public abstract class MetadataService
{
  /**
   * Returns the metadata service, creating it on first use.
   * @throws IllegalStateException if the configured providers cannot be loaded
   */
  public static MetadataService getInstance()
  {
    MetadataService instance = sInstance;
    if (instance == null)
    {
      synchronized (MetadataService.class)
      {
        instance = sInstance;
        if (instance == null)
        {
          instance = MetadataServiceFactory.createMetadataService();
          if (instance == null)
          {
            throw new IllegalStateException(
              "ADFc: the metadata service could not be created; see the log for the cause");
          }
          sInstance = instance;
        }
      }
    }
    return instance;
  }

  /**
   * Returns the activity with an id, or null if there is none.
   */
  public abstract Activity getActivity(ActivityId id);

  /**
   * Returns the unbounded task flow merged from all adfc-config documents.
   */
  public abstract PageFlow getAdfPageFlow();

  /**
   * Returns a task flow definition (or template), or null if there is none.
   */
  public abstract TaskFlowDefinition getTaskFlowDefinition(TaskFlowId id);

  /**
   * Returns a task flow template (or definition), or null if there is none.
   */
  public abstract TaskFlowDefinition getTaskFlowTemplate(TaskFlowId id);

  /**
   * Returns the resources of a document read and parsed as a configuration says.
   */
  public abstract List<MetadataResource> getMetadataResources(ParsingConfig config);

  /**
   * Returns a document's resource for editing: its model's setters change the document.
   * @return the resource, or null if not exactly one document has the name
   */
  public abstract MetadataResource getMutableMetadataResource(String resourceName,
                                                              boolean useCustomizations,
                                                              boolean skipIntegrityValidation);

  @CodeSharingSafe("MutableStaticField")
  private static volatile MetadataService sInstance;
}
