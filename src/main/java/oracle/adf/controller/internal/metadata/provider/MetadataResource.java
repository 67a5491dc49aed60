package oracle.adf.controller.internal.metadata.provider;

/**
 * A metadata document as the older provider API sees it; it is a current
 * {@link oracle.adf.controller.metadata.provider.MetadataResource}.
 * @deprecated use {@link oracle.adf.controller.metadata.provider.MetadataResource}
 */
@Deprecated
public interface MetadataResource extends oracle.adf.controller.metadata.provider.MetadataResource
{
}
