package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The page flow scopes of one page flow stack entry, as a stack whose top is the
 * entry's current pageFlowScope. Each scope has its own state instance, so a state token
 * designates one scope of the stack; {@link #setTopOfStack(String)} makes that scope
 * current again.
 * <p>
 * The scopes themselves are held by the session's {@link SessionBasedScopes}; the stack
 * keeps their ids (their session keys).
 */
public class PageFlowScopeStack implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(PageFlowScopeStack.class);

  /**
   * Creates the stack with its first, empty, scope.
   * @param adfcContext the current context
   * @param viewPort the view port of the entry
   * @param entry the page flow stack entry the scopes belong to
   * @param generator the generator of the scope ids
   */
  PageFlowScopeStack(AdfcContext adfcContext, ViewPortContextImpl viewPort,
                     PageFlowStackEntry entry, TokenGenerator generator)
  {
    mViewPort = viewPort;
    mEntry = entry;
    mGenerator = generator;
    createScope(adfcContext, null);
  }

  /**
   * @return the current scope, or null if there is none
   */
  public PageFlowScope peek(AdfcContext adfcContext)
  {
    if (mTop < 0)
    {
      return null;
    }
    return getScope(adfcContext, mScopeIds.get(mTop));
  }

  /**
   * Pushes a new scope, with a new state instance, and makes it current. The scopes
   * above the current one are released first.
   * @param copyValues true to start the new scope with the values of the current one
   * @return the new scope
   */
  public PageFlowScope push(AdfcContext adfcContext, boolean copyValues)
  {
    releaseAbove(adfcContext, adfcContext.getControllerState(), mTop);
    PageFlowScope top = peek(adfcContext);
    PageFlowScope scope = createScope(adfcContext, top);
    if (copyValues && top != null)
    {
      scope.putAll(top.getScopeMap());
    }

    // The state instance of the new scope becomes the current one of the request, if
    // this is the current entry of a window view port.
    if (mViewPort.isWindowViewPort() && mViewPort.getPageFlowStack().peek() == mEntry)
    {
      mViewPort.setCurrentStateInstance(adfcContext, scope.getStateInstance());
    }
    return scope;
  }

  /**
   * @return the scopes from the current one down to the first one
   */
  public Iterator<PageFlowScope> getIterator(AdfcContext adfcContext)
  {
    List<PageFlowScope> scopes = getScopes(adfcContext);
    Collections.reverse(scopes);
    return scopes.iterator();
  }

  /**
   * @return the scopes from the first one up to the current one
   */
  public Iterator<PageFlowScope> getReverseIterator(AdfcContext adfcContext)
  {
    return getScopes(adfcContext).iterator();
  }

  /**
   * Makes the scope with the given id (the id a state instance gives) the current one.
   * Does nothing if the scope is not on this stack.
   */
  public void setTopOfStack(String pageFlowScopeId)
  {
    int index = mScopeIds.indexOf(pageFlowScopeId);
    if (index >= 0)
    {
      mTop = index;
    }
    else if (LOG.isFine())
    {
      LOG.fine("ADFc: page flow scope " + pageFlowScopeId + " is not on the stack of entry " +
               mEntry.getInstanceToken());
    }
  }

  /**
   * Releases the scopes and their state instances. A shared scope is left alone.
   */
  void release(AdfcContext adfcContext, ControllerState controllerState)
  {
    releaseAbove(adfcContext, controllerState, -1);
  }

  /**
   * Replaces the scopes of this stack by a scope owned by another entry, which this
   * stack shares without releasing it (a single-view dialog shares the page flow scope
   * of its parent).
   * @param pageFlowScopeId the id of the shared scope
   */
  void shareScope(AdfcContext adfcContext, ControllerState controllerState,
                  String pageFlowScopeId)
  {
    release(adfcContext, controllerState);
    mSharedScopeId = pageFlowScopeId;
    mScopeIds.add(pageFlowScopeId);
    mTop = 0;
  }

  /**
   * Creates a scope with its state instance and pushes it on top of the stack.
   */
  private PageFlowScope createScope(AdfcContext adfcContext, PageFlowScope parent)
  {
    String parentId = (parent == null) ? null : parent.getInstanceId();
    PageFlowScope scope =
      new PageFlowScope(mGenerator, parentId, mEntry.getTaskFlowDefinitionId());
    StateInstance stateInstance =
      adfcContext.getControllerState().newStateInstance(mViewPort.getViewPortId(),
                                                        mEntry.getInstanceToken(),
                                                        scope.getInstanceId());
    scope.setStateInstance(stateInstance);
    adfcContext.getSessionBasedScopes().addScope(scope);

    mScopeIds.add(scope.getInstanceId());
    mTop = mScopeIds.size() - 1;
    return scope;
  }

  /**
   * Releases the scopes above the given index, with their state instances.
   */
  private void releaseAbove(AdfcContext adfcContext, ControllerState controllerState,
                            int index)
  {
    SessionBasedScopes sessionScopes = adfcContext.getSessionBasedScopes();
    while (mScopeIds.size() > index + 1)
    {
      String id = mScopeIds.remove(mScopeIds.size() - 1);
      if (id.equals(mSharedScopeId))
      {
        mSharedScopeId = null;
        continue;
      }
      SessionBasedScopeMap scope = sessionScopes.getScope(id);
      if (scope instanceof PageFlowScope)
      {
        StateInstance stateInstance = ((PageFlowScope)scope).getStateInstance();
        if (stateInstance != null)
        {
          controllerState.removeStateInstance(stateInstance);
        }
      }
      sessionScopes.removeScope(id);
    }
    mTop = mScopeIds.size() - 1;
  }

  private List<PageFlowScope> getScopes(AdfcContext adfcContext)
  {
    List<PageFlowScope> scopes = new ArrayList<PageFlowScope>(mTop + 1);
    for (int i = 0; i <= mTop; i++)
    {
      PageFlowScope scope = getScope(adfcContext, mScopeIds.get(i));
      if (scope != null)
      {
        scopes.add(scope);
      }
    }
    return scopes;
  }

  private static PageFlowScope getScope(AdfcContext adfcContext, String id)
  {
    SessionBasedScopeMap scope = adfcContext.getSessionBasedScopes().getScope(id);
    return (scope instanceof PageFlowScope) ? (PageFlowScope)scope : null;
  }

  private final ViewPortContextImpl mViewPort;
  private final PageFlowStackEntry mEntry;
  private final TokenGenerator mGenerator;

  /** The ids of the scopes, first one first. */
  private final List<String> mScopeIds = new ArrayList<String>(2);
  /** The index of the current scope; -1 if there is none. */
  private int mTop = -1;
  /** The id of the scope shared with another entry, not released by this stack. */
  private String mSharedScopeId;
}
