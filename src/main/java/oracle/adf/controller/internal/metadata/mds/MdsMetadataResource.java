package oracle.adf.controller.internal.metadata.mds;

import oracle.adf.controller.internal.metadata.provider.MutableMetadataResource;
import oracle.adf.controller.internal.metadata.xml.MetadataResourceXmlImpl;
import oracle.mds.core.MetadataObject;

/**
 * A mutable metadata resource parsed from the document of an MDS metadata object, for the
 * older provider API.
 * @deprecated use {@link oracle.adfinternal.controller.metadata.model.mds.MdsMetadataResource}
 */
@Deprecated
public class MdsMetadataResource extends MetadataResourceXmlImpl
  implements MutableMetadataResource
{
  public MdsMetadataResource(MetadataResourceXmlImpl resource, MetadataObject mo)
  {
    super(resource);
  }
}
