package oracle.adf.controller.internal.metadata.mds;

import oracle.adf.controller.internal.metadata.provider.MutableMetadataResource;
import oracle.adf.controller.internal.metadata.xml.MetadataResourceXmlImpl;
import oracle.mds.core.MetadataObject;

/**
 * A metadata resource to edit together with the MDS metadata object of its document, for
 * the older provider API.
 * @deprecated use {@link oracle.adfinternal.controller.metadata.model.mds.MdsMetadataResource}
 */
@Deprecated
public class MdsMetadataResource extends MetadataResourceXmlImpl
  implements MutableMetadataResource
{
  /**
   * @param resource the parsed resource
   * @param mo the metadata object of its document
   */
  public MdsMetadataResource(MetadataResourceXmlImpl resource, MetadataObject mo)
  {
    super(resource);
    mMetadataObject = mo;
  }

  /**
   * Returns the MDS metadata object of the document.
   */
  public MetadataObject getMetadataObject()
  {
    return mMetadataObject;
  }

  private final MetadataObject mMetadataObject;
}
