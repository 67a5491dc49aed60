package oracle.adfinternal.controller.savepoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.io.Serializable;

import java.nio.charset.StandardCharsets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import javax.sql.DataSource;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.IllegalViewPortStateException;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.controller.savepoint.SavePointManager;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.RootViewPortSaveState;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.ServiceUtil;

/**
 * Creates, stores, reads and removes save points. Save points are kept in table
 * ADFC_SAVE_POINT (see savepoint-table.sql beside this class, run on the first use of a
 * data source) of the javax.sql.DataSource that setting SAVEPOINT_DATASOURCE names in
 * JNDI (looked up as given, then under "java:comp/env/"). Each row holds the serialized
 * {@link SavePointImpl} and, in columns of their own, its owner, version, task flow,
 * description and expiry. Expired rows are deleted whenever a save point is stored.
 */
public class SavePointManagerImpl implements SavePointManager
{
  /**
   * Told when a task flow that owns a save point completes, just before that save point
   * is removed. Implementations are declared as services, in
   * META-INF/services/oracle.adfinternal.controller.savepoint.SavePointManagerImpl$TaskFlowCompletedListener.
   */
  public interface TaskFlowCompletedListener
  {
    void taskFlowCompleted(String savePointId, TaskFlowId taskFlowId);
  }

  /** Session key of the time to live set by {@link #setSavePointTimeToLive(long)}. */
  public static final String TIME_TO_LIVE_KEY = "oracle.adf.controller.savePointTimeToLive";

  /** Time to live of save points when none is set: one day, in seconds. */
  public static final long DEFAULT_TIME_TO_LIVE = 24L * 60L * 60L;

  protected SavePointManagerImpl()
  {
  }

  public static SavePointManagerImpl getInstance()
  {
    return INSTANCE;
  }

  @Override
  public String createSavePoint()
  {
    return createSavePoint(null);
  }

  @Override
  public String createSavePoint(SavePointAttributes attributes)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    RootViewPortContextImpl root = adfcContext.getCurrentRootViewPort();
    if (root == null)
    {
      throw new IllegalViewPortStateException(ExceptionKey.VIEWPORT_NO_ROOT);
    }
    return createSavePoint(adfcContext, null, attributes, root, null, null);
  }

  /**
   * Creates a save point of a root view port and stores it.
   * @param adfcContext the current context
   * @param savePointId the id to store it under; null for the id of the critical entry's
   *        save point, if it has one, else a new id
   * @param attributes its description; null for the default one of the root view port
   * @param root the root view port to save, with its child view ports
   * @param criticalEntry the critical task flow entry for an implicit save point, which
   *        is then given the save point's id; null for a save point asked for
   * @param owner the owner to record; null for the current user
   * @return the id of the save point
   */
  public String createSavePoint(AdfcContext adfcContext, String savePointId,
                                SavePointAttributes attributes, RootViewPortContextImpl root,
                                PageFlowStackEntry criticalEntry, String owner)
  {
    SavePointImpl savePoint = buildSavePoint(adfcContext, attributes, root, criticalEntry);
    savePoint.setImplicit(criticalEntry != null);
    return storeSavePoint(savePointId, savePoint, criticalEntry, owner);
  }

  /**
   * Builds a save point of a root view port in memory, without storing it: the serialized
   * view port state, the model state, the current user as owner and the current version.
   * @param adfcContext the current context
   * @param attributes its description; null for the default one of the root view port
   * @param root the root view port to save, with its child view ports
   * @param criticalEntry the critical task flow entry the save point is for, or null
   */
  public SavePointImpl buildSavePoint(AdfcContext adfcContext, SavePointAttributes attributes,
                                      RootViewPortContextImpl root,
                                      PageFlowStackEntry criticalEntry)
  {
    if (attributes == null)
    {
      attributes = SavePointUtil.createDefaultSavepointAttributes(root);
    }

    byte[] controllerState = RootViewPortSaveState.serialize(adfcContext, root);

    Map<String, Serializable> modelState = new HashMap<String, Serializable>();
    root.extractModelState(JsfInterface.getInstance().getSessionMap(), modelState);

    TaskFlowId taskFlowId = null;
    if (criticalEntry != null)
    {
      taskFlowId = criticalEntry.getTaskFlowDefinitionId();
    }
    else
    {
      PageFlowStack stack = root.getPageFlowStack();
      if (stack.size() > 0)
      {
        taskFlowId = stack.peek().getTaskFlowDefinitionId();
      }
    }

    long timeToLive = (attributes.getTimeToLive() != null) ?
      attributes.getTimeToLive().longValue() : getDefaultTimeToLive();

    return new SavePointImpl(UUID.randomUUID().toString(), SavePointUtil.getOwner(),
                             SavePointUtil.getCurrentVersion(), taskFlowId,
                             attributes.getName(), attributes.getDescription(),
                             System.currentTimeMillis(), timeToLive, controllerState,
                             modelState);
  }

  /**
   * Stores a save point, replacing any stored under the same id.
   * @param savePointId the id to store it under; null for the id of the critical entry's
   *        save point, if it has one, else the save point's own id
   * @param savePoint the save point
   * @param criticalEntry the critical task flow entry of an implicit save point, which is
   *        given the save point's id; may be null
   * @param owner the owner to record; null for the save point's own owner
   * @return the id of the save point
   * @throws SavePointException if there is no data source or the database fails
   */
  public String storeSavePoint(String savePointId, SavePointImpl savePoint,
                               PageFlowStackEntry criticalEntry, String owner)
  {
    String id = savePointId;
    if (id == null && criticalEntry != null)
    {
      id = criticalEntry.getSavePointId();
    }
    if (id == null)
    {
      id = savePoint.getId();
    }
    savePoint.setId(id);
    if (owner != null)
    {
      savePoint.setOwner(owner);
    }

    byte[] data = serialize(savePoint);
    long now = System.currentTimeMillis();
    try
    {
      Connection connection = getConnection();
      try
      {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try
        {
          deleteExpired(connection, now);
          delete(connection, id);
          insert(connection, savePoint, data);
          connection.commit();
        }
        catch (SQLException e)
        {
          connection.rollback();
          throw e;
        }
        finally
        {
          connection.setAutoCommit(autoCommit);
        }
      }
      finally
      {
        connection.close();
      }
    }
    catch (SQLException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_STORE_FAILED,
                                                         e, id);
    }

    if (criticalEntry != null)
    {
      criticalEntry.setSavePointId(id);
    }
    if (LOG.isFine())
    {
      LOG.fine("ADFc: stored save point " + savePoint);
    }
    return id;
  }

  /**
   * Reads a save point of the current user.
   * @param savePointId the id of the save point
   * @return the save point, or null if no save point has that id, it has expired, it was
   *         made by another version of the controller, or it belongs to another user
   * @throws SavePointException if there is no data source or the database fails
   */
  public SavePointImpl getSavePoint(String savePointId)
  {
    String owner;
    String version;
    long expires;
    byte[] data;
    try
    {
      Connection connection = getConnection();
      try
      {
        PreparedStatement statement = connection.prepareStatement(
          "SELECT OWNER_ID, VERSION_ID, EXPIRES, SAVE_POINT_DATA FROM " + TABLE +
          " WHERE SAVE_POINT_ID = ?");
        try
        {
          statement.setString(1, savePointId);
          ResultSet rs = statement.executeQuery();
          try
          {
            if (!rs.next())
            {
              if (LOG.isFine())
              {
                LOG.fine("ADFc: no save point " + savePointId);
              }
              return null;
            }
            owner = rs.getString(1);
            version = rs.getString(2);
            expires = rs.getTimestamp(3).getTime();
            data = rs.getBytes(4);
          }
          finally
          {
            rs.close();
          }
        }
        finally
        {
          statement.close();
        }
      }
      finally
      {
        connection.close();
      }
    }
    catch (SQLException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_READ_FAILED,
                                                         e, savePointId);
    }

    if (expires <= System.currentTimeMillis())
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: save point " + savePointId + " has expired");
      }
      return null;
    }
    if (!SavePointUtil.isCurrentVersion(version))
    {
      LOG.warning("ADFc: save point " + savePointId + " has version " + version +
                  ", not the current version " + SavePointUtil.getCurrentVersion());
      return null;
    }
    String currentOwner = SavePointUtil.getOwner();
    if ((owner == null) ? (currentOwner != null) : !owner.equals(currentOwner))
    {
      LOG.warning("ADFc: save point " + savePointId + " belongs to another user than " +
                  currentOwner);
      return null;
    }
    return deserialize(savePointId, data);
  }

  /**
   * Removes a save point; does nothing if none has that id.
   * @throws SavePointException if there is no data source or the database fails
   */
  public void removeSavePoint(String savePointId)
  {
    try
    {
      Connection connection = getConnection();
      try
      {
        delete(connection, savePointId);
      }
      finally
      {
        connection.close();
      }
    }
    catch (SQLException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_REMOVE_FAILED,
                                                         e, savePointId);
    }
    if (LOG.isFine())
    {
      LOG.fine("ADFc: removed save point " + savePointId);
    }
  }

  /**
   * Tells the {@link TaskFlowCompletedListener}s that the task flow owning a save point
   * has completed. A failing listener is logged and does not stop the others.
   */
  public void notifyTaskFlowCompletedListeners(String savePointId, TaskFlowId taskFlowId)
  {
    List<TaskFlowCompletedListener> listeners =
      ServiceUtil.getServices(TaskFlowCompletedListener.class.getName());
    for (TaskFlowCompletedListener listener : listeners)
    {
      try
      {
        listener.taskFlowCompleted(savePointId, taskFlowId);
      }
      catch (RuntimeException e)
      {
        LOG.warning(e);
      }
    }
  }

  /**
   * Sets how long the save points created afterwards in the current session are kept.
   * @param timeInSeconds the time to live, in seconds; must be positive
   */
  @Override
  public void setSavePointTimeToLive(long timeInSeconds)
  {
    if (timeInSeconds <= 0)
    {
      throw new IllegalArgumentException("timeInSeconds: " + timeInSeconds);
    }
    JsfInterface.getInstance().getSessionMap().put(TIME_TO_LIVE_KEY, Long.valueOf(timeInSeconds));
  }

  /**
   * @return the time to live set for the current session, else {@link #DEFAULT_TIME_TO_LIVE}
   */
  private long getDefaultTimeToLive()
  {
    Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();
    Object value = (sessionMap == null) ? null : sessionMap.get(TIME_TO_LIVE_KEY);
    return (value instanceof Long) ? ((Long)value).longValue() : DEFAULT_TIME_TO_LIVE;
  }

  private static void insert(Connection connection, SavePointImpl savePoint, byte[] data)
    throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement(
      "INSERT INTO " + TABLE + " (SAVE_POINT_ID, OWNER_ID, VERSION_ID, TASK_FLOW_ID, NAME," +
      " DESCRIPTION, IMPLICIT_FLAG, CREATED, EXPIRES, SAVE_POINT_DATA)" +
      " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    try
    {
      TaskFlowId taskFlowId = savePoint.getTaskFlowId();
      statement.setString(1, savePoint.getId());
      statement.setString(2, savePoint.getOwner());
      statement.setString(3, savePoint.getVersion());
      statement.setString(4, (taskFlowId == null) ? null : taskFlowId.toString());
      statement.setString(5, savePoint.getName());
      statement.setString(6, savePoint.getDescription());
      statement.setBoolean(7, savePoint.isImplicit());
      statement.setTimestamp(8, new Timestamp(savePoint.getCreationTime()));
      statement.setTimestamp(9, new Timestamp(savePoint.getExpirationTime()));
      statement.setBytes(10, data);
      statement.executeUpdate();
    }
    finally
    {
      statement.close();
    }
  }

  private static void delete(Connection connection, String savePointId)
    throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement(
      "DELETE FROM " + TABLE + " WHERE SAVE_POINT_ID = ?");
    try
    {
      statement.setString(1, savePointId);
      statement.executeUpdate();
    }
    finally
    {
      statement.close();
    }
  }

  private static void deleteExpired(Connection connection, long now)
    throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement(
      "DELETE FROM " + TABLE + " WHERE EXPIRES <= ?");
    try
    {
      statement.setTimestamp(1, new Timestamp(now));
      int count = statement.executeUpdate();
      if (count > 0 && LOG.isFine())
      {
        LOG.fine("ADFc: deleted " + count + " expired save point(s)");
      }
    }
    finally
    {
      statement.close();
    }
  }

  /**
   * @return a connection of the save point data source, whose table exists
   */
  private Connection getConnection()
    throws SQLException
  {
    String name = SavePointUtil.getDataSourceName();
    if (!SavePointUtil.isDataSourceAvailable())
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_NO_DATA_SOURCE);
    }
    name = name.trim();
    DataSource dataSource = lookupDataSource(name);
    Connection connection = dataSource.getConnection();
    if (!mInitializedDataSources.contains(name))
    {
      try
      {
        createTable(connection);
      }
      catch (SQLException e)
      {
        connection.close();
        throw SavePointUtil.createAndLogSavePointException(
          ExceptionKey.SAVE_POINT_TABLE_CREATE_FAILED, e, name);
      }
      mInitializedDataSources.add(name);
    }
    return connection;
  }

  private static DataSource lookupDataSource(String name)
  {
    Object found = null;
    NamingException failure = null;
    try
    {
      InitialContext context = new InitialContext();
      try
      {
        found = context.lookup(name);
      }
      catch (NamingException e)
      {
        failure = e;
      }
      if (found == null && !name.startsWith("java:"))
      {
        try
        {
          found = context.lookup("java:comp/env/" + name);
        }
        catch (NamingException e)
        {
          failure = e;
        }
      }
    }
    catch (NamingException e)
    {
      failure = e;
    }
    if (!(found instanceof DataSource))
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVE_POINT_DATA_SOURCE_NOT_FOUND, failure, name);
    }
    return (DataSource)found;
  }

  /**
   * Runs the statements of savepoint-table.sql, which create the table if it is missing.
   */
  private static void createTable(Connection connection)
    throws SQLException
  {
    Statement statement = connection.createStatement();
    try
    {
      for (String sql : readTableStatements())
      {
        statement.execute(sql);
      }
    }
    finally
    {
      statement.close();
    }
    if (!connection.getAutoCommit())
    {
      connection.commit();
    }
  }

  private static List<String> readTableStatements()
    throws SQLException
  {
    StringBuilder script = new StringBuilder();
    InputStream in = SavePointManagerImpl.class.getResourceAsStream(TABLE_SCRIPT);
    if (in == null)
    {
      throw new SQLException("Resource " + TABLE_SCRIPT + " is missing");
    }
    try
    {
      Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
      char[] buffer = new char[4096];
      for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer))
      {
        script.append(buffer, 0, n);
      }
    }
    catch (IOException e)
    {
      throw new SQLException("Cannot read " + TABLE_SCRIPT, e);
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
        LOG.finest(e);
      }
    }

    // Drop the comment lines, then split the statements at ';'.
    StringBuilder sql = new StringBuilder();
    for (String line : script.toString().split("\r?\n"))
    {
      if (!line.trim().startsWith("--"))
      {
        sql.append(line).append('\n');
      }
    }
    List<String> statements = new ArrayList<String>();
    for (String statement : sql.toString().split(";"))
    {
      if (statement.trim().length() > 0)
      {
        statements.add(statement.trim());
      }
    }
    return statements;
  }

  private static byte[] serialize(SavePointImpl savePoint)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(savePoint);
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_STORE_FAILED,
                                                         e, savePoint.getId());
    }
  }

  /**
   * Reads a serialized save point, resolving classes through the context class loader
   * (the web application's) first.
   */
  private static SavePointImpl deserialize(String savePointId, byte[] data)
  {
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))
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
        return (SavePointImpl)in.readObject();
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException | ClassNotFoundException | ClassCastException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_READ_FAILED,
                                                         e, savePointId);
    }
  }

  private static final String TABLE = "ADFC_SAVE_POINT";
  private static final String TABLE_SCRIPT = "savepoint-table.sql";
  private static final SavePointManagerImpl INSTANCE = new SavePointManagerImpl();
  private static final ADFLogger LOG = LogUtils.createADFLogger(SavePointManagerImpl.class);

  /** Names of the data sources whose save point table is known to exist. */
  private final Set<String> mInitializedDataSources =
    ConcurrentHashMap.<String>newKeySet();
}
