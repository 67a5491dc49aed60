package oracle.adf.controller.metadata.model;

/**
 * Descriptive information of a metadata element: its description, display name and icons.
 */
public interface UIInfo extends AdfcNode
{
  public String getDescription();

  public String getDisplayName();

  public String getLargeIcon();

  public String getSmallIcon();

  /**
   * Returns the descriptive information of this element.
   */
  public UIInfo getUIInfo();
}
