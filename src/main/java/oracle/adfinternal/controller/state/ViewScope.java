/*
 * Keeps the attributes of one view activity in a synchronized map stored in the HttpSession under
 * a key built from the view port id and activity id. Its put and putAll mark the request's scopes
 * dirty before storing, so changes can be replicated when scope HA support is on. Custom
 * serialization writes the key, activity id and serialization mode, then the filtered map, and
 * readObject reads them back in the same order.
 */
package oracle.adfinternal.controller.state;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.javatools.annotations.Concealed;

/**
 * This class hold the scope state specific to the view associated with a given
 * view activity.  Each view activity gets its own unique scope instance to hold
 * its state.
 */
@Concealed("Unsupported. Do not use.  Contact development")
public class ViewScope extends SessionBasedScopeMap implements Serializable
{
  private static final long serialVersionUID = 2L;

  private ActivityId mViewActivityId;
  //The backing data structure for this scope
  private Map<String, Object> mViewScopeMap;
  private String mSessionKey;

  public ViewScope(String viewPortId, ActivityId activityId)
  {
    mViewScopeMap = Collections.synchronizedMap(new HashMap<String, Object>());
    mViewActivityId = activityId;
    // Key example: view port "p1" with an activity id whose toString is "a" gives
    // "oracle.adf.controller.viewScope.p1.a", and a null activity gives
    // "oracle.adf.controller.viewScope.p1.null".
    StringBuilder builder = new StringBuilder("oracle.adf.controller.viewScope.");
    builder = builder.append(viewPortId).append(".");
    if(activityId != null)
      builder = builder.append(activityId.toString());
    else 
      builder = builder.append("null");  
      
    mSessionKey = builder.toString();    
    // Needs a current AdfcContext when constructed; writeScopeMap later checks each value against
    // this mode.
    mSerializationMode = AdfcContext.getCurrentInstance().getControllerState().getSerializationMode();
  }

  /* (non-Javadoc)
   * @see oracle.adfinternal.controller.state.ScopeMap#getScopeMap()
   */
  @Override
  Map getScopeMap()
  {
    return mViewScopeMap;
  }

  /* (non-Javadoc)
   * @see oracle.adfinternal.controller.state.ScopeMap#shouldIncludeHigherScopes()
   */
  @Override
  boolean shouldIncludeHigherScopes()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see oracle.adfinternal.controller.state.ScopeMap#getManagedBeanScopeType()
   */
  @Override
  ManagedBeanScopeType getManagedBeanScopeType()
  {
    return ManagedBeanScopeType.view;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object put(String key, Object value)
  {
    // Marks dirty before the write; the request's scopes are flagged only when
    // ADF_SCOPE_HA_SUPPORT is true.
    markDirty();
    return mViewScopeMap.put(key, value);  
  }
    
  /**
   * {@inheritDoc}
   */
  @Override
  public void putAll(Map<? extends String, ? extends Object> map)
  {
    markDirty();
    mViewScopeMap.putAll(map);
  }  

  /**
   * @return The ActivityId of the view activity to which this scope is tied.
   */
  public ActivityId getViewActivityId()
  {
    return mViewActivityId;
  }

  /**
   * @return This scope's associated HttpSession key
   */
  @Override
  public String getSessionKey()
  {
    return mSessionKey;
  }

  private void writeObject(ObjectOutputStream outStream) throws IOException
  {
    // The order of these writes must match the reads in readObject.
    outStream.writeObject(mSessionKey);    
    outStream.writeObject(mViewActivityId);
    outStream.writeObject(mSerializationMode);
    writeScopeMap(outStream, mViewScopeMap);      
  }

  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream inStream) throws IOException, ClassNotFoundException
  {
    mSessionKey = (String)inStream.readObject();
    mViewActivityId = (ActivityId)inStream.readObject();   
    mSerializationMode = (SerializationMode)inStream.readObject();
    // readScopeMap wraps the stored map in a synchronized map again; entries that failed the
    // serializable check at write time are not present.
    mViewScopeMap = readScopeMap(inStream);
  }

  @Override
  protected String getScopeName()
  {
    // Gives names such as "viewScope[null]" for the scope serialization error log.
    StringBuilder builder = new StringBuilder("viewScope[");
    if(mViewActivityId != null)
      builder.append(mViewActivityId.toString());
    else 
      builder.append("null");  
    builder.append("]");
    
    return builder.toString();
  }
}
