package oracle.adf.controller.internal.metadata.xml;

import oracle.adf.controller.internal.metadata.provider.MetadataResource;

import org.w3c.dom.Document;

/**
 * A parsed metadata document as the older provider API sees it: the current
 * {@link oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl}.
 * @deprecated use the current class
 */
@Deprecated
public class MetadataResourceXmlImpl
  extends oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl
  implements MetadataResource
{
  /**
   * Takes over a resource parsed by the current parser.
   */
  protected MetadataResourceXmlImpl(
    oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl resource)
  {
    super(resource);
  }

  /**
   * Parses a document (immutable, not customized, location unknown).
   */
  public static MetadataResourceXmlImpl parse(Document document, String documentName,
                                              boolean validateRootElement,
                                              boolean skipIntegrityValidation)
  {
    return new MetadataResourceXmlImpl(
      (oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl)
      oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl.parse(
        document, documentName, null, false, false, validateRootElement,
        skipIntegrityValidation));
  }
}
