package oracle.adf.controller.metadata.model;

/**
 * How the page flow scope is set up when a task flow is entered; the names are the XML
 * element names.
 */
public enum PageFlowScopeBehaviorType
{
  PUSH_NEW("push-new"),
  PRESERVE("preserve");

  private PageFlowScopeBehaviorType(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  private final String mName;
}
