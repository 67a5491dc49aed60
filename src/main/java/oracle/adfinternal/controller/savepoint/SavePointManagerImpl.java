package oracle.adfinternal.controller.savepoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import java.nio.charset.StandardCharsets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import javax.sql.DataSource;

import oracle.adf.controller.TaskFlowId;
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
 * JNDI (under "java:comp/env/" unless the name starts with "java:"). Each row holds the
 * serialized {@link SavePointImpl} and, in columns of their own, its owner, version, task
 * flow, description and expiry. Expired rows are deleted whenever a save point is stored.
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
    return createSavePoint(adfcContext, null, attributes, adfcContext.getCurrentRootViewPort(),
                           null, null);
  }

  /**
   * Creates a save point of a root view port and stores it: the serialized view port
   * state, the model state, the owner and the current version.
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
    return storeSavePoint(savePointId,
                          createInMemorySavePoint(adfcContext, attributes, root, criticalEntry),
                          criticalEntry, owner);
  }

  /**
   * Creates a save point of a root view port without storing it: the serialized view port
   * state, the model state, the current user and the current version.
   * @param adfcContext the current context
   * @param attributes its description; null for the default one of the root view port
   * @param root the root view port to save, with its child view ports
   * @param criticalEntry the critical task flow entry for an implicit save point; may be
   *        null
   * @return the save point, implicit if a critical entry is given
   */
  public SavePointImpl createInMemorySavePoint(AdfcContext adfcContext,
                                               SavePointAttributes attributes,
                                               RootViewPortContextImpl root,
                                               PageFlowStackEntry criticalEntry)
  {
    if (attributes == null)
    {
      attributes = SavePointUtil.createDefaultSavepointAttributes(root);
    }
    Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();
    Map<String, Serializable> modelState = new HashMap<String, Serializable>();
    root.extractModelState(sessionMap, modelState);

    PageFlowStack stack = root.getPageFlowStack();
    PageFlowStackEntry entry = (criticalEntry != null) ? criticalEntry :
      (stack.size() > 0) ? stack.peek() : null;
    TaskFlowId taskFlowId = (entry == null) ? null : entry.getTaskFlowDefinitionId();

    Long timeToLive = attributes.getTimeToLive();
    if (timeToLive == null)
    {
      timeToLive = (Long)sessionMap.getOrDefault(TIME_TO_LIVE_KEY, DEFAULT_TIME_TO_LIVE);
    }

    SavePointImpl savePoint =
      new SavePointImpl(UUID.randomUUID().toString(), SavePointUtil.getOwner(),
                        SavePointUtil.getCurrentVersion(), taskFlowId, attributes.getName(),
                        attributes.getDescription(), System.currentTimeMillis(), timeToLive,
                        RootViewPortSaveState.serialize(adfcContext, root), modelState);
    savePoint.setImplicit(criticalEntry != null);
    return savePoint;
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

    byte[] data = RootViewPortSaveState.toBytes(savePoint, id);
    try (Connection connection = getConnection())
    {
      connection.setAutoCommit(false);
      try
      {
        update(connection, "DELETE FROM " + TABLE + " WHERE EXPIRES <= ?",
               new Timestamp(System.currentTimeMillis()));
        update(connection, "DELETE FROM " + TABLE + " WHERE SAVE_POINT_ID = ?", id);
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
        connection.setAutoCommit(true);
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
    try (Connection connection = getConnection();
         PreparedStatement statement = connection.prepareStatement(
           "SELECT OWNER_ID, VERSION_ID, SAVE_POINT_DATA FROM " + TABLE +
           " WHERE SAVE_POINT_ID = ? AND EXPIRES > ?"))
    {
      statement.setString(1, savePointId);
      statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      try (ResultSet rs = statement.executeQuery())
      {
        if (!rs.next())
        {
          return null;
        }
        String currentOwner = SavePointUtil.getOwner();
        if (!SavePointUtil.isCurrentVersion(rs.getString(2)) ||
            !Objects.equals(rs.getString(1), currentOwner))
        {
          LOG.warning("ADFc: save point " + savePointId + " has version " + rs.getString(2) +
                      " and owner " + rs.getString(1) + ", not the current version and user " +
                      currentOwner);
          return null;
        }
        return RootViewPortSaveState.fromBytes(rs.getBytes(3), SavePointImpl.class, savePointId);
      }
    }
    catch (SQLException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_READ_FAILED,
                                                         e, savePointId);
    }
  }

  /**
   * Removes a save point; does nothing if none has that id.
   * @throws SavePointException if there is no data source or the database fails
   */
  public void removeSavePoint(String savePointId)
  {
    try (Connection connection = getConnection())
    {
      update(connection, "DELETE FROM " + TABLE + " WHERE SAVE_POINT_ID = ?", savePointId);
    }
    catch (SQLException e)
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_REMOVE_FAILED,
                                                         e, savePointId);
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
   * @param timeInSeconds the time to live, in seconds
   */
  @Override
  public void setSavePointTimeToLive(long timeInSeconds)
  {
    JsfInterface.getInstance().getSessionMap().put(TIME_TO_LIVE_KEY, timeInSeconds);
  }

  private static void insert(Connection connection, SavePointImpl savePoint, byte[] data)
    throws SQLException
  {
    TaskFlowId taskFlowId = savePoint.getTaskFlowId();
    try (PreparedStatement statement = connection.prepareStatement(
      "INSERT INTO " + TABLE + " (SAVE_POINT_ID, OWNER_ID, VERSION_ID, TASK_FLOW_ID, NAME," +
      " DESCRIPTION, IMPLICIT_FLAG, CREATED, EXPIRES, SAVE_POINT_DATA)" +
      " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
    {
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
  }

  private static void update(Connection connection, String sql, Object parameter)
    throws SQLException
  {
    try (PreparedStatement statement = connection.prepareStatement(sql))
    {
      statement.setObject(1, parameter);
      statement.executeUpdate();
    }
  }

  /**
   * @return a connection of the save point data source, whose table exists: on the first
   *         use of a data source, the statements of savepoint-table.sql create it
   */
  private Connection getConnection()
    throws SQLException
  {
    if (!SavePointUtil.isDataSourceAvailable())
    {
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVE_POINT_NO_DATA_SOURCE);
    }
    String name = SavePointUtil.getDataSourceName().trim();
    DataSource dataSource;
    try
    {
      dataSource = (DataSource)new InitialContext().lookup(
        name.startsWith("java:") ? name : "java:comp/env/" + name);
    }
    catch (NamingException | ClassCastException e)
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVE_POINT_DATA_SOURCE_NOT_FOUND, e, name);
    }
    Connection connection = dataSource.getConnection();
    if (!mInitializedDataSources.contains(name))
    {
      try (Statement statement = connection.createStatement();
           InputStream in = SavePointManagerImpl.class.getResourceAsStream(TABLE_SCRIPT))
      {
        String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";"))
        {
          if (sql.trim().length() > 0)
          {
            statement.execute(sql);
          }
        }
      }
      catch (SQLException | IOException e)
      {
        connection.close();
        throw SavePointUtil.createAndLogSavePointException(
          ExceptionKey.SAVE_POINT_TABLE_CREATE_FAILED, e, name);
      }
      mInitializedDataSources.add(name);
    }
    return connection;
  }

  private static final String TABLE = "ADFC_SAVE_POINT";
  private static final String TABLE_SCRIPT = "savepoint-table.sql";
  private static final SavePointManagerImpl INSTANCE = new SavePointManagerImpl();
  private static final ADFLogger LOG = LogUtils.createADFLogger(SavePointManagerImpl.class);

  /** Names of the data sources whose save point table is known to exist. */
  private final Set<String> mInitializedDataSources =
    ConcurrentHashMap.<String>newKeySet();
}
