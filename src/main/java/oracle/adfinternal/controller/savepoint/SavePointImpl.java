package oracle.adfinternal.controller.savepoint;

import java.io.Serializable;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;

/**
 * A save point: the serialized state of a root view port (with its child view ports and
 * their page flow and view scopes), the model state of its data control frames, and what
 * describes it. {@link SavePointManagerImpl} builds save points and stores them.
 */
public class SavePointImpl implements Serializable
{
  SavePointImpl(String id, String owner, String version, TaskFlowId taskFlowId,
                String name, String description, long creationTime, long timeToLive,
                byte[] controllerState, Map<String, Serializable> modelState)
  {
    mId = id;
    mOwner = owner;
    mVersion = version;
    mTaskFlowId = taskFlowId;
    mName = name;
    mDescription = description;
    mCreationTime = creationTime;
    mExpirationTime = creationTime + timeToLive * 1000L;
    mControllerState = controllerState;
    mModelState = modelState;
  }

  public String getId()
  {
    return mId;
  }

  void setId(String id)
  {
    mId = id;
  }

  /**
   * @return the user who created the save point; null for an anonymous user
   */
  public String getOwner()
  {
    return mOwner;
  }

  void setOwner(String owner)
  {
    mOwner = owner;
  }

  /**
   * @return the save point format version of the controller that created it
   */
  public String getVersion()
  {
    return mVersion;
  }

  /**
   * @return the task flow the save point was created in: the critical task flow of an
   *         implicit save point, else the current one; null for the unbounded task flow
   */
  public TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  public String getName()
  {
    return mName;
  }

  public String getDescription()
  {
    return mDescription;
  }

  /**
   * @return the creation time, in milliseconds since the epoch
   */
  public long getCreationTime()
  {
    return mCreationTime;
  }

  /**
   * @return the time the save point expires, in milliseconds since the epoch
   */
  public long getExpirationTime()
  {
    return mExpirationTime;
  }

  /**
   * @return true for a save point that the controller created by itself (when a window
   *         or session running a critical task flow ends), false for one asked for
   */
  public boolean isImplicit()
  {
    return mImplicit;
  }

  public void setImplicit(boolean implicit)
  {
    mImplicit = implicit;
  }

  /**
   * @return the serialized root view port state, as read by RootViewPortSaveState.deserialize
   */
  public byte[] getControllerState()
  {
    return mControllerState;
  }

  /**
   * @return the model state snapshots, keyed by the instance token of the page flow stack
   *         entry that owns the data control frame
   */
  public Map<String, Serializable> getModelState()
  {
    return mModelState;
  }

  @Override
  public String toString()
  {
    return "SavePoint[" + mId + ", owner=" + mOwner + ", taskFlow=" + mTaskFlowId +
      ", implicit=" + mImplicit + "]";
  }

  private String mId;
  private String mOwner;
  private final String mVersion;
  private final TaskFlowId mTaskFlowId;
  private final String mName;
  private final String mDescription;
  private final long mCreationTime;
  private final long mExpirationTime;
  private final byte[] mControllerState;
  private final Map<String, Serializable> mModelState;
  private boolean mImplicit;
  private static final long serialVersionUID = 1L;
}
