package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * The stack of task flows of a view port: entry 0 is the bottom (for a root view port,
 * the unbounded task flow), the last entry the task flow currently running.
 * <p>
 * Before an entry is popped, the stack keeps a snapshot of itself, so that a page
 * rendered in an earlier state of the stack (reached again with the browser's back
 * button) can be recovered: {@link #getDelta(String)} tells which entries to pop and
 * which to push again. Popped entries are therefore not released when they are popped,
 * but when the last snapshot holding them expires ({@link #expireSnapshots}) or the
 * stack is released.
 * <p>
 * When the stack of a window view port changes, the state instance of its new top entry
 * becomes the current state instance of the request (the state token of the page).
 */
public class PageFlowStack implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(PageFlowStack.class);

  /**
   * @param owner the view port of the stack; it may not be fully constructed yet
   * @param generator the generator of the ids of the entries
   */
  PageFlowStack(ViewPortContextImpl owner, TokenGenerator generator)
  {
    mOwner = owner;
    mGenerator = generator;
  }

  public int size()
  {
    return mEntries.size();
  }

  /**
   * @return the top entry, or null if the stack is empty
   */
  public PageFlowStackEntry peek()
  {
    return mEntries.isEmpty() ? null : mEntries.get(mEntries.size() - 1);
  }

  /**
   * @param index 0 for the bottom entry, size() - 1 for the top one
   */
  public PageFlowStackEntry getEntry(int index)
  {
    return mEntries.get(index);
  }

  /**
   * @return the second entry from the bottom (for a root view port, the top-level
   *         bounded task flow), or null if there is none
   */
  public PageFlowStackEntry getSecondEntry()
  {
    return (mEntries.size() > 1) ? mEntries.get(1) : null;
  }

  /**
   * @return the entries from the bottom up; the iterator cannot remove
   */
  public Iterator<PageFlowStackEntry> getStackIterator()
  {
    return Collections.unmodifiableList(new ArrayList<PageFlowStackEntry>(mEntries)).iterator();
  }

  /**
   * @return the entries from the bottom up
   */
  public PageFlowStackEntry[] toArray(PageFlowStackEntry[] array)
  {
    return mEntries.toArray(array);
  }

  /**
   * @return the task flow of the bottom entry, or null if the stack is empty or the
   *         bottom entry is the unbounded task flow
   */
  public TaskFlowId getInitialTaskFlowId()
  {
    return mEntries.isEmpty() ? null : mEntries.get(0).getTaskFlowDefinitionId();
  }

  /**
   * Pushes a new entry, with its first page flow scope and state instance.
   * @param taskFlowId the task flow, or null for the unbounded task flow
   * @param taskFlowCallActivityId the task-flow-call activity that calls it, or null
   * @param returnUrl the URL to return to at the end of a remote call, or null
   * @param callingViewActivity the view activity shown when the task flow was called,
   *        or null
   * @return the new entry
   */
  public PageFlowStackEntry push(AdfcContext adfcContext,
                                 TaskFlowId taskFlowId,
                                 ActivityId taskFlowCallActivityId,
                                 String returnUrl,
                                 ActivityId callingViewActivity)
  {
    PageFlowStackEntry entry =
      new PageFlowStackEntry(adfcContext, mOwner, taskFlowId, taskFlowCallActivityId,
                             returnUrl, callingViewActivity, mGenerator);
    mEntries.add(entry);
    if (LOG.isFine())
    {
      LOG.fine("ADFc: pushed page flow stack entry " + entry.getInstanceToken() +
               " for task flow " + taskFlowId + " on view port " + mOwner.getViewPortId());
    }
    updateCurrentStateInstance(adfcContext);
    return entry;
  }

  /**
   * Pushes an entry popped before (a task flow entered again): it becomes active again,
   * with the page flow scopes it kept.
   */
  public void push(AdfcContext adfcContext, PageFlowStackEntry entry)
  {
    entry.setTaskFlowStatus(TaskFlowStatus.ACTIVE);
    mEntries.add(entry);
    if (LOG.isFine())
    {
      LOG.fine("ADFc: pushed page flow stack entry " + entry.getInstanceToken() +
               " again on view port " + mOwner.getViewPortId());
    }
    updateCurrentStateInstance(adfcContext);
  }

  /**
   * Pops the top entry. The entry is not released.
   * @return the popped entry
   * @throws ControllerException if the stack is empty
   */
  public PageFlowStackEntry pop(AdfcContext adfcContext)
  {
    if (mEntries.isEmpty())
    {
      throw new ControllerException(ExceptionKey.EMPTY_PAGEFLOW_STACK);
    }
    takeSnapshot();
    PageFlowStackEntry entry = mEntries.remove(mEntries.size() - 1);
    if (LOG.isFine())
    {
      LOG.fine("ADFc: popped page flow stack entry " + entry.getInstanceToken() +
               " from view port " + mOwner.getViewPortId());
    }
    updateCurrentStateInstance(adfcContext);
    return entry;
  }

  /**
   * Computes how to get back to the state of the stack in which the given entry was on
   * top: the entry is looked up in the stack, then in the snapshots, most recent first.
   * If it is found nowhere, the delta is empty.
   * @param toEntryId the instance token of the entry
   */
  public PageFlowStackDelta getDelta(String toEntryId)
  {
    List<PageFlowStackEntry> target = findStackWithTop(mEntries, toEntryId);
    if (target == null)
    {
      Iterator<List<PageFlowStackEntry>> snapshots = mSnapshots.descendingIterator();
      while (target == null && snapshots.hasNext())
      {
        target = findStackWithTop(snapshots.next(), toEntryId);
      }
    }
    if (target == null)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: page flow stack entry " + toEntryId +
                 " is neither on the stack nor in a snapshot of view port " +
                 mOwner.getViewPortId());
      }
      target = mEntries;
    }

    int common = 0;
    int limit = Math.min(mEntries.size(), target.size());
    while (common < limit && mEntries.get(common).equals(target.get(common)))
    {
      common++;
    }

    List<PageFlowStackEntry> remove = new ArrayList<PageFlowStackEntry>();
    for (int i = mEntries.size() - 1; i >= common; i--)
    {
      remove.add(mEntries.get(i));
    }
    List<PageFlowStackEntry> add =
      new ArrayList<PageFlowStackEntry>(target.subList(common, target.size()));
    return new PageFlowStackDelta(remove, add);
  }

  /**
   * @return the number of snapshots kept
   */
  public int getSnapshotCount()
  {
    return mSnapshots.size();
  }

  /**
   * Drops the oldest snapshots beyond the given number, and releases the entries that
   * are then neither on the stack nor in a snapshot.
   */
  void expireSnapshots(AdfcContext adfcContext, ControllerState controllerState,
                       int maxSnapshots)
  {
    if (mSnapshots.size() <= maxSnapshots)
    {
      return;
    }

    Set<PageFlowStackEntry> expired = newEntrySet();
    while (mSnapshots.size() > maxSnapshots)
    {
      expired.addAll(mSnapshots.removeFirst());
    }
    expired.removeAll(getAllEntries());

    if (LOG.isFine() && !expired.isEmpty())
    {
      LOG.fine("ADFc: releasing " + expired.size() +
               " page flow stack entries of expired snapshots of view port " +
               mOwner.getViewPortId());
    }
    for (PageFlowStackEntry entry : expired)
    {
      releaseEntry(adfcContext, controllerState, entry);
    }
  }

  /**
   * Releases every entry of the stack and of its snapshots.
   */
  void release(AdfcContext adfcContext, ControllerState controllerState)
  {
    Set<PageFlowStackEntry> entries = getAllEntries();
    mEntries.clear();
    mSnapshots.clear();

    for (PageFlowStackEntry entry : entries)
    {
      releaseEntry(adfcContext, controllerState, entry);
    }
  }

  /**
   * Adds the page flow scopes of the entries of the stack to the collection.
   */
  void getPageFlowScopesToSave(AdfcContext adfcContext,
                               Collection<PageFlowScope> pageFlowScopes)
  {
    for (PageFlowStackEntry entry : mEntries)
    {
      entry.getPageFlowScopesToSave(adfcContext, pageFlowScopes);
    }
  }

  /**
   * Releases an entry: its page flow scopes and state instances, and the data control
   * frame it created, if it still has it.
   */
  private void releaseEntry(AdfcContext adfcContext, ControllerState controllerState,
                            PageFlowStackEntry entry)
  {
    try
    {
      if (entry.isDCFrameCreated())
      {
        DCFrame frame = entry.getDCFrame();
        if (frame != null)
        {
          controllerState.queueDCFrameRelease(frame.getName());
        }
      }
    }
    finally
    {
      entry.release(adfcContext, controllerState);
    }
  }

  /**
   * @return the entries of the stack and of its snapshots, each once
   */
  private Set<PageFlowStackEntry> getAllEntries()
  {
    Set<PageFlowStackEntry> entries = newEntrySet();
    entries.addAll(mEntries);
    for (List<PageFlowStackEntry> snapshot : mSnapshots)
    {
      entries.addAll(snapshot);
    }
    return entries;
  }

  /**
   * @return an empty set of entries that tells entries apart by identity
   */
  private static Set<PageFlowStackEntry> newEntrySet()
  {
    return Collections.newSetFromMap(new IdentityHashMap<PageFlowStackEntry, Boolean>());
  }

  /**
   * Keeps the current state of the stack as a snapshot, unless it is empty or already
   * kept by the last snapshot (the same entries, or their first ones).
   */
  private void takeSnapshot()
  {
    if (mEntries.isEmpty())
    {
      return;
    }
    if (!mSnapshots.isEmpty())
    {
      List<PageFlowStackEntry> last = mSnapshots.getLast();
      if (last.size() >= mEntries.size() &&
          last.subList(0, mEntries.size()).equals(mEntries))
      {
        return;
      }
    }
    mSnapshots.addLast(new ArrayList<PageFlowStackEntry>(mEntries));
  }

  /**
   * @return the part of the stack up to the entry with the given id, or null if the
   *         entry is not in it
   */
  private static List<PageFlowStackEntry> findStackWithTop(List<PageFlowStackEntry> stack,
                                                           String entryId)
  {
    for (int i = stack.size() - 1; i >= 0; i--)
    {
      if (stack.get(i).getInstanceToken().equals(entryId))
      {
        return stack.subList(0, i + 1);
      }
    }
    return null;
  }

  /**
   * For a window view port, makes the state instance of the top entry's current page
   * flow scope the current state instance of the request (when this view port is the
   * current one).
   */
  private void updateCurrentStateInstance(AdfcContext adfcContext)
  {
    PageFlowStackEntry top = peek();
    if (top != null && mOwner.isWindowViewPort())
    {
      PageFlowScope scope = top.getPageFlowScopeStack().peek(adfcContext);
      if (scope != null && scope.getStateInstance() != null)
      {
        mOwner.setCurrentStateInstance(adfcContext, scope.getStateInstance());
      }
    }
  }

  private final ViewPortContextImpl mOwner;
  private final TokenGenerator mGenerator;

  /** The entries, bottom first. */
  private final ArrayList<PageFlowStackEntry> mEntries = new ArrayList<PageFlowStackEntry>();
  /** Earlier states of the stack, oldest first. */
  private final LinkedList<List<PageFlowStackEntry>> mSnapshots =
    new LinkedList<List<PageFlowStackEntry>>();
}
