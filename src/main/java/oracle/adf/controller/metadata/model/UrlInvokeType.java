package oracle.adf.controller.metadata.model;

/**
 * Whether a task flow may be invoked from a URL; the names are the XML element names.
 */
public enum UrlInvokeType
{
  URL_INVOKE_ALLOWED("url-invoke-allowed"),
  URL_INVOKE_DISALLOWED("url-invoke-disallowed"),
  /** Not given: decided from the task flow. */
  CALCULATED("calculated");

  private UrlInvokeType(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  private final String mName;
}
