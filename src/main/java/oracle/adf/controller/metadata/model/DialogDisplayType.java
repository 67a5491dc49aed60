package oracle.adf.controller.metadata.model;

/**
 * How a task flow run as a dialog is displayed; the names are the XML element names.
 */
public enum DialogDisplayType
{
  EXTERNAL_WINDOW("external-window"),
  INLINE_POPUP("inline-popup");

  private DialogDisplayType(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  private final String mName;
}
