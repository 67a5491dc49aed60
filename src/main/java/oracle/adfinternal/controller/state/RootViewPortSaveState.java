package oracle.adfinternal.controller.state;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.adf.controller.resource.ExceptionKey;
import oracle.adfinternal.controller.savepoint.SavePointUtil;

/**
 * The serialized form of a root view port in a save point: the root view port (with its
 * child view ports, page flow stacks and snapshots) and the view scopes and page flow
 * scopes it uses, which live in the session's {@link SessionBasedScopes} and so are
 * saved beside it.
 */
public class RootViewPortSaveState implements Serializable
{
  private static final long serialVersionUID = 1L;

  private RootViewPortSaveState(RootViewPortContextImpl rootViewPort,
                                List<ViewScope> viewScopes,
                                List<PageFlowScope> pageFlowScopes)
  {
    mRootViewPort = rootViewPort;
    mViewScopes = viewScopes;
    mPageFlowScopes = pageFlowScopes;
  }

  /**
   * Serializes a root view port with its scopes.
   * @return the bytes to keep in a save point
   * @throws oracle.adfinternal.controller.savepoint.SavePointException if it cannot be
   *         serialized
   */
  public static byte[] serialize(AdfcContext adfcContext, RootViewPortContextImpl rootViewPort)
  {
    List<ViewScope> viewScopes = new ArrayList<ViewScope>();
    rootViewPort.getViewScopesToSave(adfcContext, viewScopes);
    List<PageFlowScope> pageFlowScopes = new ArrayList<PageFlowScope>();
    rootViewPort.getPageFlowScopesToSave(adfcContext, pageFlowScopes);

    RootViewPortSaveState saveState =
      new RootViewPortSaveState(rootViewPort, viewScopes, pageFlowScopes);
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(saveState);
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_STORE_FAILED,
                                                         e, rootViewPort.getViewPortId());
    }
  }

  /**
   * Reads what {@link #serialize} wrote.
   * @return the save state, or null if there is no data or it holds no root view port
   * @throws oracle.adfinternal.controller.savepoint.SavePointException if it cannot be
   *         read
   */
  public static RootViewPortSaveState deserialize(byte[] controllerState)
  {
    if (controllerState == null)
    {
      return null;
    }
    RootViewPortSaveState saveState;
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(controllerState))
      {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException
        {
          ClassLoader loader = Thread.currentThread().getContextClassLoader();
          if (loader != null)
          {
            try
            {
              return Class.forName(desc.getName(), false, loader);
            }
            catch (ClassNotFoundException e)
            {
              // fall back to the default resolution
            }
          }
          return super.resolveClass(desc);
        }
      };
      try
      {
        saveState = (RootViewPortSaveState)in.readObject();
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException | ClassNotFoundException | ClassCastException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_READ_FAILED,
                                                         e, "controller state");
    }
    return (saveState.mRootViewPort == null) ? null : saveState;
  }

  /**
   * @return the saved root view port, as it was when saved
   */
  public RootViewPortContextImpl getRootViewPort()
  {
    return mRootViewPort;
  }

  public Iterable<ViewScope> getViewScopes()
  {
    return mViewScopes;
  }

  public Iterable<PageFlowScope> getPageFlowScopes()
  {
    return mPageFlowScopes;
  }

  private final RootViewPortContextImpl mRootViewPort;
  private final List<ViewScope> mViewScopes;
  private final List<PageFlowScope> mPageFlowScopes;
}
