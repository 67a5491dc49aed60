package oracle.adfinternal.controller.metadata.provider;

/**
 * The MO key cache of the deprecated {@link MdsMetadataResourceProvider}.
 */
class MOKeyCache extends oracle.adfinternal.controller.metadata.provider.mds.MOKeyCache
{
  private static final long serialVersionUID = 1L;
}
