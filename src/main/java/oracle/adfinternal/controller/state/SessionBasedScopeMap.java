package oracle.adfinternal.controller.state;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * Base class for all scopes that are stored in the HttpSession.
 * <p>
 * A call to markDirty() must be made when the internal state of the scope map has
 * been changed. This is used to determine that the scope objects need to be
 * serialized even though the HttpSession itself is not dirty.
 * 
 * 
 *  @see AdfcContext
 *  @see RequestState
 *  @see ScopeMap
 */
@CodeSharingSafe("StaticInitializer")
public abstract class SessionBasedScopeMap extends ScopeMap
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(SessionBasedScopeMap.class);
  
  /**
   * Read once when the class loads, so changing the system property later has no effect on a
   * running class. When true, one non-serializable entry aborts the whole write instead of just
   * being dropped.
   */
  @CodeSharingSafe("MutableStaticField")
  private static final boolean FAIL_ON_NON_SERIALIZABLE_OBJECT =
    Boolean.parseBoolean(
        InternalConstants.getSystemProperty(
            ControllerSystemProperty.FAIL_ON_NON_SERIALIZABLE_OBJECT,
            "false"));
  
  static
  {
    //Log the configured ADF_SCOPE_HA_SUPPORT value
    Boolean handleDirtyScopes = (Boolean)ControllerConfig.getProperty(ControllerProperty.ADF_SCOPE_HA_SUPPORT);
    LOG.info("ADF_SCOPE_HA_SUPPORT", handleDirtyScopes);
    
  }
  
  //Reference to the SerializationMode for this ScopeMap.
  protected SerializationMode mSerializationMode;


  /**
   * The HttpSession key for the appropriate state instance object 
   * must be returned by derived classes.
   * 
   * @return HttpSession key for the state instance object
   */
  public abstract String getSessionKey();
  
  /**
   * This method must be used to indicate that the state of the scope map has
   * changed. This is used to determine the need to serialize the scope objects
   * in an HA environment. The methods that are overridden in this class already
   * call this method whenever they are modifying the state. However, other scope
   * types may be derived from this class and the usage of this method must be used
   * by them for the above mentioned behavior.
   */
  public void markDirty()
  {
    markDirty(AdfcContext.getCurrentInstance());
  }

  /**
   * This method must be used to indicate that the state of the scope map has
   * changed. This is used to determine the need to serialize the scope objects
   * in an HA environment. The methods that are overridden in this class already
   * call this method whenever they are modifying the state. However, other scope
   * types may be derived from this class and the usage of this method must be used
   * by them for the above mentioned behavior.
   * @param adfcContext the context used to know whether the scopes need to be marked dirty
   * during the current request-response cycle
   */
  public void markDirty(AdfcContext adfcContext)
  {
    Boolean handleDirtyScopes =  
      (Boolean)ControllerConfig.getProperty(ControllerProperty.ADF_SCOPE_HA_SUPPORT);   
    
    // The property may be unset. A null value counts as false, so the scopes are then never
    // flagged dirty.
    if(handleDirtyScopes != null && handleDirtyScopes.booleanValue() == true)
    {
      //process scope objects as dirty for the current request
      adfcContext.getRequestState().setScopesDirty(true);
    }
  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public Object remove(Object key)
  {
    // The scope is flagged dirty before removing, even when the key is absent.
    markDirty();
    return super.remove(key);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void clear()
  {
    markDirty();
    super.clear();
  }
  
  /**
   * This method is called when the HttpSession is about to be invalidated.
   * Any scopes in session must clear their state as required when they
   * determine that the session end is approaching.
   */
  void clearEndOfSession()
  {
    // This skips markDirty(), unlike clear(), so emptying the scope at session end does not flag
    // the scopes dirty for the current request.
    super.clear();
  }

  /**
   * A human readable name for the scope used to facilitate diagnosis 
   * of serialization issue 
   */
  protected abstract String getScopeName();
  
  @SuppressWarnings("unchecked")
  protected void writeScopeMap(ObjectOutputStream outStream, Map<String, Object> scopeMap) throws IOException
  {
    if(LOG.isFine())
    {
      LOG.fine(String.format("ADFc: writeScopeMap scopeName='%s', sessionKey='%s'", 
                             getScopeName(), getSessionKey()));
    }
    // Only entries that pass verification are copied here. Failing entries are logged and left out
    // of the stream, so a restored scope can hold fewer keys than the live one.
    Map<String, Object> goodObjects = new HashMap<String, Object>();
    // Iterating a Collections.synchronizedMap requires holding the map's own monitor. Without this
    // lock, a concurrent put or remove could break the loop.
    synchronized(scopeMap)
    {
      for(Map.Entry<String, Object> entry : scopeMap.entrySet())
      {
        String key = entry.getKey(); //The scope map key
        Object value = entry.getValue(); //The scope map value
        try
        {
          if(LOG.isFine())
          {
            LOG.fine(String.format("ADFc: map entry: key='%s', type='%s'", key, (value == null) ? "Null" : value.getClass()));
          }
          //Verify that the object can be Serialized.
          Utils.verifySerializable(mSerializationMode, value);
          //If verify succeeded, add the value to map, else an exception will have been logged.
          goodObjects.put(key, value);
        }
        catch(Throwable ex)
        {
          String className = "null";
          if(value != null)
            className = value.getClass().getName();
          LOG.log(ADFLogger.ERROR, "SCOPE_SERIALIZATION_ERROR",
                  new Object[] {getScopeName(), key, className});
          LOG.severe(ex);
          if(FAIL_ON_NON_SERIALIZABLE_OBJECT)
            throw ex;
        }
      }
    }
    // This writes a plain HashMap. readScopeMap re-wraps it on the way back in.
    outStream.writeObject(goodObjects);
  }
  
  @SuppressWarnings("unchecked")
  protected Map<String, Object> readScopeMap(ObjectInputStream inStream) throws IOException, ClassNotFoundException
  {
    Map<String, Object> result = Collections.emptyMap();
    try
    {
      // The restored map is wrapped again, so a deserialized scope has the same synchronized
      // access as a freshly built one.
      result = Collections.synchronizedMap((Map<String, Object>)inStream.readObject());
    }
    catch(Throwable ex)
    {
      // The error is rethrown after logging, so deserialization fails rather than silently
      // restoring an empty scope.
      LOG.warning("SCOPE_DESERIALIZATION_ERROR", ex);     
      throw ex;
    }
    return result;        
  }

  SerializationMode getSerializationMode()
  {
    return mSerializationMode;
  }
}
