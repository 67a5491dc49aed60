package oracle.adf.controller.internal;

import java.io.Serializable;

/**
 * An outcome queued by a region's task flow, to be handled by the task flow of the
 * parent view port.
 */
public interface ParentActionEvent extends Serializable
{
  /**
   * @return the outcome to route in the parent view port
   */
  String getOutcome();
}
