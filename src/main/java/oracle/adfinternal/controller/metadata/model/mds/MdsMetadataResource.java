package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl;
import oracle.mds.core.MetadataObject;

/**
 * A mutable metadata resource together with the MDS metadata object whose document it
 * edits.
 */
public class MdsMetadataResource extends MetadataResourceXmlImpl
{
  /**
   * @param resource the resource parsed (mutable) from the document of the metadata object
   * @param mo the metadata object
   */
  public MdsMetadataResource(MetadataResourceXmlImpl resource, MetadataObject mo)
  {
    super(resource);
    mMetadataObject = mo;
  }

  /**
   * Returns the MDS metadata object whose document this resource edits.
   */
  public MetadataObject getMetadataObject()
  {
    return mMetadataObject;
  }

  private final MetadataObject mMetadataObject;
}
