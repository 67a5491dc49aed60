package oracle.adf.controller.internal.binding;

/**
 * Filled in by ControllerState.createChildViewPort for the region that asked for the view
 * port: whether the new view port was made current. The region keeps it even when running
 * the task flow fails.
 */
public class ViewPortRegionData
{
  /**
   * Does nothing: the region finds its view port by its client id.
   */
  public void setViewPortId(String viewPortId)
  {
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

  private boolean mViewPortMadeCurrent;
}
