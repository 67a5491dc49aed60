/*
 * Holds the values of one page flow scope in a synchronized map, together with a session key (a
 * fixed prefix plus a token), the id of a parent scope and the owning task flow. put and putAll
 * mark the scope dirty before writing, while setInstanceId changes the key without doing so.
 * Custom serialization writes the instance id, parent id, state instance, serialization mode and
 * map in that order, and reads them back in the same order. The owning task flow is not written,
 * so it is null after deserialization.
 */
package oracle.adfinternal.controller.state;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;

/**
 * Scope that is used to store page flow scoped values.  There is one
 * instance of this scope created per active page flow.
 */
public class PageFlowScope extends SessionBasedScopeMap implements Serializable
    
{
    private static final long serialVersionUID = 2L;

    /**
     * Must run inside an initialized request: the serialization mode comes from the current
     * AdfcContext, whose lookup throws ControllerException when no context is bound. Each call
     * takes a new token from the generator; for example, a token "5" gives the id
     * "oracle.adf.controller.pageFlowScope.5".
     */
    PageFlowScope(TokenGenerator generator, String parentId, TaskFlowId owningTaskFlow)
    {
        mParentInstanceId = parentId;
        mOwningTaskFlow = owningTaskFlow;
        
        StringBuilder builder = new StringBuilder(
            "oracle.adf.controller.pageFlowScope.");
        builder = builder.append(generator.getNext());
        mInstanceId = builder.toString();
        
        mSerializationMode = 
          AdfcContext.getCurrentInstance().getControllerState().getSerializationMode();
    }
    
    @Override
    Map<String, Object> getScopeMap()
    {
        return mScopeMap;
    }
    @Override
    boolean shouldIncludeHigherScopes()
    {
        return false;
    }
    @Override
    ManagedBeanScopeType getManagedBeanScopeType()
    {
        return ManagedBeanScopeType.pageFlow;
    }
    
    public String getInstanceId()
    {
        return mInstanceId;
    }
    public StateInstance getStateInstance()
    {
        return mStateInstance;    
    }
    public void setStateInstance(StateInstance stateInstance)
    {
        mStateInstance = stateInstance;
    }
    String getParentInstanceId()
    {
        return mParentInstanceId;
    }
    /**
     * Does *not* mark the state as modified.
     */
    public void setInstanceId(String idToken)
    {
        // Uses the same prefix as the constructor, so the key keeps the same form; for example,
        // idToken "abc" gives the prefix followed by "abc".
        StringBuilder builder = new StringBuilder(
            "oracle.adf.controller.pageFlowScope.");
        builder = builder.append(idToken);
        mInstanceId = builder.toString();
    }
    @Override
    public Object put(String key, Object value)
    {
        // The scope is marked dirty on every put, even when the new value equals the old one.
        markDirty();
        return mScopeMap.put(key, value);
    }
    @Override
    public void putAll(Map<? extends String, ? extends Object> map)
    {
        markDirty();
        mScopeMap.putAll(map);
    }
    @Override
    public String getSessionKey()
    {
        // The session key and the instance id are the same string, so setInstanceId also changes
        // the key under which this scope is found.
        return mInstanceId;
    }
    TaskFlowId getOwningTaskFlow()
    {
        return mOwningTaskFlow;
    }

    // Serialization

    private void writeObject(ObjectOutputStream outStream)
        throws IOException
    {
        // The field order here must match readObject exactly. Any added field must be written and
        // read at the same position in both methods.
        outStream.writeObject(mInstanceId);
        outStream.writeObject(mParentInstanceId);
        outStream.writeObject(mStateInstance);  
        outStream.writeObject(mSerializationMode);      
        writeScopeMap(outStream, mScopeMap);
    }
    
    private void readObject(ObjectInputStream inStream)
        throws IOException, ClassNotFoundException
    {
        mInstanceId = (String)inStream.readObject();
        mParentInstanceId = (String)inStream.readObject();
        mStateInstance = (StateInstance)inStream.readObject();
        mSerializationMode = (SerializationMode)inStream.readObject();
        mScopeMap = readScopeMap(inStream);
    }
    
    /**
     * Overrides superclass method.
     */
    @Override
    protected String getScopeName()
    {
      StringBuilder builder = new StringBuilder("pageFlowScope[");
      
      // After deserialization the owning task flow is absent, so the name reads
      // pageFlowScope[null].
      if (null != mOwningTaskFlow) {
        builder.append(mOwningTaskFlow.toString());
      } else {
        builder.append("null");
      }
      builder.append("]");
      return builder.toString();
    }
    
    /**
     * Each single map call synchronizes on the map. A sequence of calls, such as an iteration, is
     * not covered by that lock.
     */
    private Map<String, Object> mScopeMap = Collections.synchronizedMap(new HashMap<String, Object>());
    private String mInstanceId;
    private StateInstance mStateInstance;
    private String mParentInstanceId;
    private TaskFlowId mOwningTaskFlow;
}
