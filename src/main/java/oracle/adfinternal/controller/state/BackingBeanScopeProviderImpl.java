/*
 * Tracks backing bean scopes for each request. Every public call first fetches one BackingBeanData
 * object from the request map, creating and storing it on first use, so the singleton provider
 * holds no per-request state. Inside that object, a stack of scope ids names the active scope, and
 * a map from id to BackingBeanScope holds each scope's contents. begin pushes an id, end pops it,
 * and getCurrentScope returns the scope for the id on top, creating it on first use. Every begin
 * must be paired with an end, because the bottom default id is pushed only once and popping it is
 * logged as severe.
 */
package oracle.adfinternal.controller.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import oracle.adf.controller.AdfcIllegalArgumentException;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.view.rich.context.BackingBeanScopeProvider;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * Provides backing bean scopes.  The scopes of a request are kept in the
 * request map, together with a stack of the active scope ids.
 */
public class BackingBeanScopeProviderImpl extends BackingBeanScopeProvider
{
    private static final ADFLogger LOG = 
      LogUtils.createADFLogger(BackingBeanScopeProviderImpl.class);
    /**
     * Id pushed at the bottom of every new stack, so getCurrentScope works before any begin call.
     */
    private static final String DEFAULT_SCOPE_ID =
        "__default_backing_bean_scope__";
    
    public static BackingBeanScopeProviderImpl getInstance()
    {
        return INSTANCE;
    }

    public void begin(String scopeId)
    {
        // Null ids are refused here, before they can reach the stack.
        if (scopeId == null)
            throw new AdfcIllegalArgumentException(
              ExceptionKey.NULL_BACKING_BEAN_SCOPE_ID);
        
        BackingBeanData data = getData();
        data.begin(scopeId);
    }
    public void end()
    {
        BackingBeanData data = getData();
        data.end();        
    }
    public Map<String, Object> getCurrentScope()
    {
        BackingBeanData data = getData();
        return data.getCurrent();
    }
    /**
     * Clears all the backing bean scoped data.
     */
    public void clearAll(Object data)
    {
        // Accepts the object stored in the request map; null and any other type are ignored.
        if (data != null && data instanceof BackingBeanData)
        {
          ((BackingBeanData)data).clearAll();
        }
    }
    private BackingBeanData getData()
    {
        Map<String, Object> requestMap =
            JsfInterface.getInstance().getRequestMap();
        BackingBeanData data = (BackingBeanData)
            requestMap.get("oracle.adf.controller.backingBeanScope");
        // The first use within a request creates the data. Later calls in the same request find it
        // under the same key.
        if (data == null)
        {
            if(LOG.isFine())
            {               
              RequestState reqState = RequestState.getInstance();
              String msg =
                String.format("ADFc: instantiating BackingBeanData for request %d in session %s.", 
                              reqState.getRequestNumber(), 
                              reqState.getSessionKey());
              LOG.fine(msg);
            }
            data = new BackingBeanData();
            requestMap.put("oracle.adf.controller.backingBeanScope", data);
        }
        return data;
    }
    
    private static class BackingBeanData
    {
        private Map<String, BackingBeanScope> mScopes = 
          new HashMap<String, BackingBeanScope>();
        private Stack<String> mScopeStack =
          new Stack<String>();
        
        BackingBeanData()
        {
            mScopeStack.push(DEFAULT_SCOPE_ID);
        }
        void begin(String scopeId)
        {
            if (LOG.isFine())
            {
                RequestState reqState = RequestState.getInstance();
                String msg =
                  String.format("ADFc: pushing backingBeanScopeId %s for request %d in session %s.", 
                                scopeId, reqState.getRequestNumber(), 
                                reqState.getSessionKey());
                LOG.fine(msg);
            }
            mScopeStack.push(scopeId);
        }
        void end()
        {
            // The pop happens before the check below, so an unbalanced end removes the default id.
            // A further end on the now empty stack throws EmptyStackException from
            // java.util.Stack.
            String scopeId = mScopeStack.pop();
            if (LOG.isFine())
            {
                RequestState reqState = RequestState.getInstance();
                String msg = 
                  String.format("ADFc: popped backingBeanScopeId %s for request %d in session %s.", 
                                scopeId, reqState.getRequestNumber(), 
                                reqState.getSessionKey());
                LOG.fine(msg);
            }
            // Example: after begin("a") the stack holds the default id and "a". One end leaves one
            // entry; a second end leaves zero and triggers this log with the caller's stack.
            if (mScopeStack.size() == 0)
            {
                String callStack = Utils.getCallStack();
                LOG.severe("DEFAULT_BACKINGBEANSCOPE_POPPED",callStack);
            }
        }
        Map<String, Object> getCurrent()
        {
            String scopeId = mScopeStack.peek();
            // Scopes are keyed by id, so reusing an id within the same request returns the same
            // map with its earlier values. For example, begin("a"), put, end, then begin("a")
            // again sees the stored value.
            BackingBeanScope current = mScopes.get(scopeId);
            if (current == null)
            {
                current = new BackingBeanScope(scopeId);
                mScopes.put(scopeId, current);
            }
            return current;
        }
        /*
         * Clears all the scopes.
         */
        void clearAll()
        {
           // Only the contents are cleared. The scopes stay registered, and the id stack is left
           // unchanged.
           for(BackingBeanScope scope: mScopes.values())
           {
            scope.clear();
           }
        }
    }

    /**
     * Although declared last, it is initialized once at class load, before any outside call to
     * getInstance can run.
     */
    @CodeSharingSafe("MutableStaticField")
    private static final BackingBeanScopeProviderImpl INSTANCE =
        new BackingBeanScopeProviderImpl();
}
