package demo;

import oracle.adf.controller.ControllerContext;

/**
 * Makes a save point of the current window and keeps its id for the page to show.
 */
public class SavePointBean
{
  public String create()
  {
    mId = ControllerContext.getInstance().getSavePointManager().createSavePoint();
    return null;
  }

  public String getId()
  {
    return mId;
  }

  private String mId;
}
