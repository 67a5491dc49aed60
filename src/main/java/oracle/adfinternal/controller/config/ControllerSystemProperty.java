package oracle.adfinternal.controller.config;

/**
 * Java system properties that the controller reads. The web application's settings file may
 * set them too; a system property of the same name wins.
 */
public enum ControllerSystemProperty
{
  /** Class name of the default metadata resource provider. */
  DEFAULT_MDS_METADATA_PROVIDER_NAME(
    "oracle.adfinternal.controller.metadata.provider.mds.MdsMetadataResourceProvider"),
  /** Class name of the default provider of the adfc-config document names. */
  DEFAULT_SERVLET_RESOURCE_NAME_PROVIDER(
    "oracle.adfinternal.controller.metadata.provider.ServletAdfcResourceNameProvider"),
  ENABLE_IMPLICIT_SAVE_POINTS("oracle.adf.controller.enableImplicitSavePoints"),
  FAIL_ON_NON_SERIALIZABLE_OBJECT("oracle.adf.controller.failOnNonSerializableObject"),
  FORCE_MODELESS_TF_DIALOGS_PROP("oracle.adf.controller.forceModelessTaskFlowDialogs"),
  MDS_CACHE_ON("oracle.adf.controller.mdsCacheOn"),
  METADATA_RESOURCE_PROVIDER_NAME("oracle.adf.controller.metadataResourceProvider"),
  RESOURCE_NAME_PROVIDER_NAME("oracle.adf.controller.resourceNameProvider"),
  SAVE_POINT_VERSION("oracle.adf.controller.savePointVersion"),
  SERIALIZATION_MODE("oracle.adf.controller.serializationMode");

  private ControllerSystemProperty(String propertyName)
  {
    mPropertyName = propertyName;
  }

  public String getPropertyName()
  {
    return mPropertyName;
  }

  private final String mPropertyName;
}
