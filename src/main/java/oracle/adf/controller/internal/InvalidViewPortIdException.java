package oracle.adf.controller.internal;

import oracle.adf.controller.ControllerException;

/**
 * Thrown when a view port id names no view port of the session.
 */
public class InvalidViewPortIdException extends ControllerException
{
  public InvalidViewPortIdException(String viewPortId)
  {
    mViewPortId = viewPortId;
  }

  @Override
  public String getMessage()
  {
    return "Invalid view port id: " + mViewPortId;
  }

  private final String mViewPortId;
  private static final long serialVersionUID = 1L;
}
