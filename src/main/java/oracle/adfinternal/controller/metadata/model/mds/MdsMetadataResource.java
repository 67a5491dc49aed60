package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl;
import oracle.mds.core.MetadataObject;

/**
 * A mutable metadata resource parsed from the document of an MDS metadata object.
 */
public class MdsMetadataResource extends MetadataResourceXmlImpl
{
  public MdsMetadataResource(MetadataResourceXmlImpl resource, MetadataObject mo)
  {
    super(resource);
  }
}
