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
   */
  public static byte[] serialize(AdfcContext adfcContext, RootViewPortContextImpl rootViewPort)
  {
    List<ViewScope> viewScopes = new ArrayList<ViewScope>();
    rootViewPort.getViewScopesToSave(adfcContext, viewScopes);
    List<PageFlowScope> pageFlowScopes = new ArrayList<PageFlowScope>();
    rootViewPort.getPageFlowScopesToSave(adfcContext, pageFlowScopes);
    return toBytes(new RootViewPortSaveState(rootViewPort, viewScopes, pageFlowScopes),
                   rootViewPort.getViewPortId());
  }

  /**
   * Reads what {@link #serialize} wrote.
   */
  public static RootViewPortSaveState deserialize(byte[] controllerState)
  {
    return fromBytes(controllerState, RootViewPortSaveState.class, "controller state");
  }

  /**
   * Serializes an object of a save point.
   * @param id names the object in the exception
   * @throws oracle.adfinternal.controller.savepoint.SavePointException
   *         (SAVE_POINT_STORE_FAILED) if it cannot be serialized
   */
  public static byte[] toBytes(Serializable object, String id)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(object);
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_STORE_FAILED,
                                                         e, id);
    }
  }

  /**
   * Reads what {@link #toBytes} wrote.
   * @param id names the object in the exception
   * @throws oracle.adfinternal.controller.savepoint.SavePointException
   *         (SAVE_POINT_READ_FAILED) if it cannot be read as an object of the given type
   */
  public static <T> T fromBytes(byte[] data, Class<T> type, String id)
  {
    try (ObjectInputStream in = new ContextObjectInputStream(data))
    {
      return type.cast(in.readObject());
    }
    catch (IOException | ClassNotFoundException | ClassCastException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_READ_FAILED,
                                                         e, id);
    }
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

  /**
   * Resolves classes through the context class loader (the web application's) first.
   */
  private static class ContextObjectInputStream extends ObjectInputStream
  {
    ContextObjectInputStream(byte[] data) throws IOException
    {
      super(new ByteArrayInputStream(data));
    }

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
  }

  private final RootViewPortContextImpl mRootViewPort;
  private final List<ViewScope> mViewScopes;
  private final List<PageFlowScope> mPageFlowScopes;
}
