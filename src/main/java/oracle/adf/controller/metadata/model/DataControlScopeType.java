package oracle.adf.controller.metadata.model;

/**
 * Whether a task flow shares the data controls of its caller; the names are the XML
 * element names.
 */
public enum DataControlScopeType
{
  SHARED("shared"),
  ISOLATED("isolated");

  private DataControlScopeType(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  private final String mName;
}
