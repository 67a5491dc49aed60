package oracle.adf.controller.metadata.provider;

/**
 * How to read and parse a metadata document.
 */
public interface ParsingConfig
{
  /**
   * Returns the document name, e.g. "/WEB-INF/flows/orders.xml".
   */
  public String getResourceName();

  /**
   * Tells whether the document is parsed for editing (the model keeps the DOM).
   */
  public boolean isMutable();

  public void setMutable(boolean mutable);

  /**
   * Tells whether the model keeps the DOM although it is not mutable (for diagnostics).
   */
  public boolean isPreserveDOM();

  public void setPreserveDOM(boolean preserveDOM);

  /**
   * Tells whether integrity checks (default activity exists, ...) are skipped.
   */
  public boolean isSkipIntegrityValidation();

  /**
   * Tells whether customizations of the document are applied; a document without a root
   * element is accepted only then.
   */
  public boolean isUseCustomizations();

  /**
   * Tells whether the document is read again rather than taken from a cache.
   */
  public boolean isPickUpNewResources();

  public boolean isMobile();

  public void setMobile(boolean mobile);
}
