package oracle.adf.controller.internal.metadata.provider;

/**
 * A metadata document parsed for editing, as the older provider API sees it.
 * @deprecated use a mutable {@link oracle.adf.controller.metadata.provider.MetadataResource}
 */
@Deprecated
public interface MutableMetadataResource extends MetadataResource
{
}
