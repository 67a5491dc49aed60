/*
 * Holds the state of one task flow call stack entry: the task flow definition id, the calling
 * activities, return URL, status, outcome, savepoint data, train model, a DCFrame and the entry's
 * own stack of page flow scopes. The constructor takes an instance token from the shared
 * TokenGenerator and passes that same generator, with this entry, to a new PageFlowScopeStack.
 * Most accessors call verifyState first, so they throw once release has run, while
 * getInstanceToken, equals, hashCode and a few flag accessors skip that check. Identity rests only
 * on the instance token, which restoreDCFrameSnapshot also uses to name the replacement DCFrame.
 */
package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.AdfcIllegalStateException;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;
import oracle.adfinternal.controller.util.model.TaskFlowSavepoint;

/**
 * Simple abstraction for programmatically manipulating the contents of a task flow call
 * stack entry.
 */
public class PageFlowStackEntry
  implements Serializable
{
  //-------------------------------------------------------------------------
  //                      ----- Constructors -----
  //-------------------------------------------------------------------------
  PageFlowStackEntry(
    AdfcContext  adfcContext,
    ViewPortContextImpl viewPort,
    TaskFlowId   taskFlowDefId,
    ActivityId   taskFlowCallActivityId,
    String       returnUrl,
    ActivityId   callingViewActivity,
    TokenGenerator nameGenerator
    )
  {
    mTaskFlowDefinitionId = taskFlowDefId;
    mTaskFlowActivityId = taskFlowCallActivityId;
    mReturnUrl = returnUrl;
    // Every new entry starts ACTIVE; callers change it later through setTaskFlowStatus.
    mTaskFlowStatus = TaskFlowStatus.ACTIVE;
    // The token drawn here is the entry's identity for equals and hashCode, so it must be non-null
    // before the entry is compared or hashed.
    mIdToken = nameGenerator.getNext();
    // The scope stack receives this entry and the same generator, so its tokens come from the same
    // sequence as the entry's token.
    mPageFlowScopeStack = new PageFlowScopeStack(adfcContext, viewPort, this, nameGenerator);

    mCallingViewActivity = callingViewActivity;
  }

  //-------------------------------------------------------------------------
  private void verifyState()
  {
    // mReleased is set only in release's finally block; after that, every guarded member throws
    // with this class name as the message argument.
    if (mReleased)
      throw new ControllerException(ExceptionKey.OBJECT_ALREADY_RELEASED, null,
                                    new Object[]{ getClass().getName() });
  }

  //-------------------------------------------------------------------------
  //                   ----- Public Interface Methods -----
  //-------------------------------------------------------------------------

  public TaskFlowId getTaskFlowDefinitionId()
  {
    verifyState();

    return mTaskFlowDefinitionId;
  }

  public ActivityId getTaskFlowCallActivityId()
  {
    verifyState();

    return mTaskFlowActivityId;
  }

  public TaskFlowStatus getTaskFlowStatus()
  {
    verifyState();

    return mTaskFlowStatus;
  }

  public String getReturnUrl()
  {
    verifyState();

    return mReturnUrl;
  }

  public TrainModel getTrainModel()
  {
    verifyState();

    return mTrainModel;
  }

  public void setTaskFlowStatus(TaskFlowStatus taskFlowStatus)
  {
    verifyState();

    mTaskFlowStatus = taskFlowStatus;
  }

  public boolean isAdfPageFlow()
  {
    verifyState();

    // A null definition id marks an ADF page flow entry rather than one for a task flow
    // definition.
    return (mTaskFlowDefinitionId == null);
  }

  public String getInstanceToken()
  {
    // There is no verifyState here, so the token stays readable after release, which keeps equals
    // and hashCode working on released entries.
    return mIdToken;
  }

  public void setInstanceToken(String idToken)
  {
    verifyState();

    // Changing the token changes equals and hashCode, so an entry already held in a hash-based
    // collection would no longer be found after this call.
    mIdToken = idToken;
  }

  public String getOutcome()
  {
    verifyState();

    return mOutcome;
  }

  public void setOutcome(
    String outcome)
  {
    verifyState();

    mOutcome = outcome;
  }

  public String getSavePointId()
  {
    verifyState();

    return mSavePointId;
  }

  public void setSavePointId(
    String savePointId)
  {
    verifyState();

    mSavePointId = savePointId;
  }

  public PageFlowScope getPageFlowScope(AdfcContext adfcContext)
  {
    verifyState();

    // peek yields the scope on top of this entry's scope stack; a null result means that stack is
    // empty, which is logged as severe and then thrown.
    PageFlowScope pageFlowScope = getPageFlowScopeStack().peek(adfcContext);

    if (pageFlowScope == null)
    {
      AdfcIllegalStateException adfcise =
        new AdfcIllegalStateException(ExceptionKey.EMPTY_PAGEFLOW_STACK);
      LOG.severe(adfcise);

      throw adfcise;
    }
    return pageFlowScope;
  }

  public PageFlowScopeStack getPageFlowScopeStack()
  {
    verifyState();

    return mPageFlowScopeStack;
  }

  public boolean isViewReached()
  {
    verifyState();

    return mIsViewReached;
  }

  public void setViewReached(boolean viewReached)
  {
    verifyState();

    mIsViewReached = viewReached;
  }

  @Override
  public boolean equals(
    Object other)
  {
    boolean result = false;

    if (other instanceof PageFlowStackEntry)
    {
      PageFlowStackEntry otherPageFlowStackEntry = (PageFlowStackEntry)other;

      // Only tokens are compared, so two entries for the same task flow with different tokens are
      // unequal.
      result = mIdToken.equals(otherPageFlowStackEntry.mIdToken);
    }

    return result;
  }

  @Override
  public int hashCode()
  {
    return mIdToken.hashCode();
  }

  /**
   * Set the {@link DCFrame} that represents this entry.
   */
  public void setDCFrame(DCFrame dcFrame)
  {
    verifyState();

    mDCFrame = dcFrame;
  }

  public DCFrame getDCFrame()
  {
    verifyState();

    return mDCFrame;
  }

  public ActivityId getCallingViewActivity()
  {
     verifyState();

    return mCallingViewActivity;
  }

  void setCallingViewActivity(ActivityId value)
  {
    // Unlike the getter, this package-level setter does not check the released state.
    mCallingViewActivity = value;
  }
  
  
  public void setSavepoint(TaskFlowSavepoint taskFlowSavepoint)
  {
    verifyState();
    
    mSavepoint = taskFlowSavepoint;
  }

  public TaskFlowSavepoint getSavepoint()
  {
    verifyState();
      
    return mSavepoint;
  }

  public void setTransactionStarted(
    boolean isTxnStarted)
  {
    verifyState();

    mTransactionStarted = isTxnStarted;
  }

  public boolean isTransactionStarted()
  {
    verifyState();

    return mTransactionStarted;
  }
  
  public void setDCFrameCreated(
    boolean dcFrameCreated)
  {
    verifyState();

    mDCFrameCreated = dcFrameCreated;
  }

  public boolean isDCFrameCreated()
  {
    verifyState();

    return mDCFrameCreated;
  }
  
  /**
   * Restore a snapshot to the DCFrame associated with this task flow. The process
   * of restoring the snapshot releases the old DCFrame, creates a new version of it
   * with the same parent and owning task flow, and restores the snapshot into it.
   */
  public void restoreDCFrameSnapshot(
    AdfcContext               adfcContext,
    java.io.Serializable      frameSnapshot)
  {
    verifyState();

    // When no frame has been created for this entry, the call does nothing and the snapshot is not
    // applied.
    if(mDCFrameCreated)
    {
      AdfmInterface model = AdfmInterface.getInstance();
      // Parent and owning task flow are read from the old frame first, because the replacement is
      // built from them before the old reference is overwritten.
      DCFrame parent = mDCFrame.getParent();
      TaskFlowId owningTaskFlow = mDCFrame.getOwningTaskFlowId();
      // Release old frame
      ControllerState controllerState = adfcContext.getControllerState();
      // The old frame is only queued for release by name on the controller state; it is not
      // released at this point.
      controllerState.queueDCFrameRelease(mDCFrame.getName());
      // Create a new child frame
      mDCFrame = model.createDCFrame(adfcContext, mIdToken, parent, owningTaskFlow);
      mDCFrame.restoreSnapshot(frameSnapshot);
    }
  }

  void release(
    AdfcContext    adfcContext,
    ControllerState controllerState)
  {
    try
    {
      // Nulling the stack after releasing it means a second release call skips the scope stack
      // instead of releasing it again.
      if (mPageFlowScopeStack != null)
      {
        mPageFlowScopeStack.release(adfcContext, controllerState);
        mPageFlowScopeStack = null;
      }

      mDCFrame = null;
    }
    finally
    {
      // The finally block marks the entry released even if releasing the scope stack throws, so
      // later guarded calls still fail.
      mReleased = true;
    }
  }

  public void setTrainModel(TrainModel trainModel)
  {
    mTrainModel = trainModel;
  }

  /** Indicates that this is a remote task flow call */
  public void setRemoteTaskFlowCall(boolean remoteTaskFlowCall)
  {
    mRemoteTaskFlowCall = remoteTaskFlowCall;
  }

  /** Indicates that this is a remote task flow call */
  public boolean isRemoteTaskFlowCall()
  {
    return mRemoteTaskFlowCall;
  }

  public boolean isCritical()
  {
    // The result is computed once and cached in mCritical; later changes to the remote flag or
    // definition id are not reflected.
    if (mCritical == null)
    {
      //prepare the boolean
      mCritical = Boolean.FALSE;
      // critical flag is ignored for remote task flows
      if ((mTaskFlowDefinitionId != null) && !mRemoteTaskFlowCall)
      {
        MetadataService metadataService  = MetadataService.getInstance();
        TaskFlowDefinition taskFlowDefinition =
          metadataService.getTaskFlowDefinition(mTaskFlowDefinitionId);
        if (taskFlowDefinition.isCritical())
        {
          mCritical = Boolean.TRUE;
        }
      }
    }
    return mCritical;
  }

  /**
   * Adds every PageFlowScope of this entry to the given collection.
   * Duplicate copies of the same pageflowscope are not removed.
   */
  void getPageFlowScopesToSave(
    AdfcContext adfcContext,
    Collection<PageFlowScope>   pageFlowScopes)
  {
    // Iterate through the PageFlowScope's and add to the collection
    Iterator<PageFlowScope> iter = mPageFlowScopeStack.getIterator(adfcContext);
    // Scopes are added in the iterator's order, and the target collection's own rules decide
    // whether duplicates survive.
    while(iter.hasNext())
    {
      pageFlowScopes.add(iter.next());
    }
  }

  public void setReentryAllowed(boolean reentryAllowed)
  {
    mReentryAllowed = reentryAllowed;
  }

  public boolean isReentryAllowed()
  {
    return mReentryAllowed;
  }

  //------------------------------------------------------------------------
  //                    ----- Private Data -----
  //------------------------------------------------------------------------

  private static final ADFLogger  LOG =
    LogUtils.createADFLogger(PageFlowStackEntry.class);

  private static final long serialVersionUID = 1L;
  private TaskFlowId         mTaskFlowDefinitionId;
  private ActivityId         mTaskFlowActivityId;
  private TaskFlowStatus      mTaskFlowStatus;
  private String             mIdToken;
  private String             mOutcome;
  /**
   * Re-entry is allowed unless a caller turns it off.
   */
  private boolean             mReentryAllowed = true;
  private PageFlowScopeStack  mPageFlowScopeStack;
  /**
   * Set through setViewReached; stays false until then.
   */
  private boolean             mIsViewReached = false;
  private String             mReturnUrl;
  private TrainModel         mTrainModel;
  
  private DCFrame             mDCFrame;
  private TaskFlowSavepoint mSavepoint;
  /**
   * Only a recorded flag; no method in this class starts or ends a transaction.
   */
  private boolean           mTransactionStarted = false;
  // This flag is set to true when we have created the DCFrame successfully
  // It guards against restoring a snapshot of the DCFrame when it hasn't been
  // created for this stack frame.
  private boolean           mDCFrameCreated = false;
  
  private String             mSavePointId;
  private boolean             mRemoteTaskFlowCall = false;

  // Guards against usage of PageFlowStackEntry objects that have been released.
  private boolean     mReleased = false;  

  private ActivityId mCallingViewActivity;
  /**
   * Null means isCritical has not yet computed the value.
   */
  private Boolean mCritical = null;
}
