package oracle.adf.controller.internal.binding;

/**
 * Filled in by ControllerState.createChildViewPort for the region that asked for the view
 * port: the id of the new view port and whether it was made current. The region keeps
 * them even when running the task flow fails.
 */
public class ViewPortRegionData
{
  public void setViewPortId(String viewPortId)
  {
    mViewPortId = viewPortId;
  }

  public String getViewPortId()
  {
    return mViewPortId;
  }

  public void setViewPortMadeCurrent(boolean madeCurrent)
  {
    mViewPortMadeCurrent = madeCurrent;
  }

  /**
   * @return true if the new view port was made the current one, so that the region must
   *         make its parent current again when it is done
   */
  public boolean isViewPortMadeCurrent()
  {
    return mViewPortMadeCurrent;
  }

  private String mViewPortId;
  private boolean mViewPortMadeCurrent;
}
