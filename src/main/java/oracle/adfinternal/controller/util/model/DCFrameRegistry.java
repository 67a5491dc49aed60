package oracle.adfinternal.controller.util.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;

/**
 * The data-control frames of one session, by name. It is kept in the session map under
 * {@link AdfmInterface#FRAMES_KEY}. Each frame gets a name that no other registered frame
 * has: the name asked for, or that name with a "~n" suffix while a frame of that name is
 * still registered (a page-flow stack entry that restores a save point makes a new frame
 * under its token before the old one is released).
 */
final class DCFrameRegistry
  implements Serializable
{
  /**
   * Creates and registers a frame.
   */
  synchronized DCFrameImpl create(String requestedName, DCFrame parent, TaskFlowId owner)
  {
    String name = requestedName;
    for (int n = 2; mFrames.containsKey(name); n++)
    {
      name = requestedName + "~" + n;
    }
    DCFrameImpl frame = new DCFrameImpl(name, parent, owner);
    mFrames.put(name, frame);
    return frame;
  }

  /**
   * Removes a frame.
   * @return the frame, or null if none of that name is registered
   */
  synchronized DCFrameImpl remove(String name)
  {
    return mFrames.remove(name);
  }

  private final Map<String, DCFrameImpl> mFrames = new HashMap<String, DCFrameImpl>();
  private static final long serialVersionUID = 1L;
}
