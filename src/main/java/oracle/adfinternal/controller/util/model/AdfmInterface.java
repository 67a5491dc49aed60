package oracle.adfinternal.controller.util.model;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 * The controller's access to the model layer. No ADF Model exists on this port: a
 * data-control frame ({@link DCFrameImpl}) holds the transaction state of its task flow
 * itself, and there are no binding containers.
 * <p>
 * The frames of a session are registered by name in a Serializable registry kept in the
 * session map under {@link #FRAMES_KEY}; {@link #releaseDCFrame} finds them there. The
 * page-flow stack entries hold the same frame objects.
 */
public final class AdfmInterface
{
  /** Session-map key of the registry of the session's data-control frames. */
  public static final String FRAMES_KEY = "oracle.adf.controller.dcFrames";

  private AdfmInterface()
  {
  }

  public static AdfmInterface getInstance()
  {
    return INSTANCE;
  }

  /**
   * Creates a data-control frame and registers it in the session.
   * @param adfcContext the context of the request
   * @param name the name wanted for the frame (the page-flow stack entry's token); the frame
   *   gets a suffix if a frame of that name is still registered
   * @param parent the frame of the calling task flow, or null
   * @param owningTaskFlowId the task flow owning the frame, null for the unbounded one
   * @return the new frame, never null
   */
  public DCFrame createDCFrame(AdfcContext adfcContext, String name, DCFrame parent,
                               TaskFlowId owningTaskFlowId)
  {
    DCFrameRegistry registry = getRegistry(true);
    // without a session the frame works, but cannot be found by name
    return (registry != null) ? registry.create(name, parent, owningTaskFlowId) :
      new DCFrameImpl(name, parent, owningTaskFlowId);
  }

  /**
   * Releases the named frame: removes it from the session's registry and rolls back its
   * open transaction, if any. Does nothing if no frame of that name is registered.
   */
  public void releaseDCFrame(AdfcContext adfcContext, String name)
  {
    DCFrameRegistry registry = getRegistry(false);
    DCFrameImpl frame = (registry == null) ? null : registry.remove(name);
    if (frame != null)
    {
      frame.rollback();
    }
  }

  /**
   * Releases the binding container of a page. There are no binding containers on this
   * port, so there is nothing to release.
   * @param viewPort the view port that showed the page
   * @param path the physical path of the page
   */
  public void releaseBindingContainer(ViewPortContextImpl viewPort, String path)
  {
  }

  /**
   * @return the model's view of an execution of the activity: with no binding containers,
   *   there is nothing to prepare before the activity or to clean up after it
   */
  public DataBindingActivity createDataBindingActivity(Activity activity)
  {
    return NO_BINDINGS;
  }

  /**
   * @param create whether to create the registry when the session has none
   * @return the registry of the current session, or null if there is no session (or none
   *   was created)
   */
  private static DCFrameRegistry getRegistry(boolean create)
  {
    Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();
    if (sessionMap == null)
    {
      return null;
    }
    try
    {
      synchronized (REGISTRY_LOCK)
      {
        DCFrameRegistry registry = (DCFrameRegistry)sessionMap.get(FRAMES_KEY);
        if (registry == null && create)
        {
          registry = new DCFrameRegistry();
          sessionMap.put(FRAMES_KEY, registry);
        }
        return registry;
      }
    }
    catch (IllegalStateException e)
    {
      // the session has been invalidated: its frames are gone with it
      return null;
    }
  }

  private static final class NoBindingActivity
    implements DataBindingActivity, ModelExceptionHandler
  {
    public void beforeExecute()
    {
    }

    public void afterExecute()
    {
    }

    public ModelExceptionHandler getExceptionHandler()
    {
      return this;
    }
  }

  private static final AdfmInterface INSTANCE = new AdfmInterface();
  private static final DataBindingActivity NO_BINDINGS = new NoBindingActivity();
  private static final Object REGISTRY_LOCK = new Object();
}
