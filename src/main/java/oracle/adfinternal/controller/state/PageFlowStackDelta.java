package oracle.adfinternal.controller.state;

import java.util.Collections;
import java.util.List;

/**
 * The difference between a page flow stack and an earlier state of it: the entries to
 * pop, from the top down, and the entries to push again, from the bottom up, to get
 * back to the earlier state.
 *
 * @see PageFlowStack#getDelta(String)
 */
public class PageFlowStackDelta
{
  PageFlowStackDelta(List<PageFlowStackEntry> removeEntries,
                     List<PageFlowStackEntry> addEntries)
  {
    mRemoveEntries = Collections.unmodifiableList(removeEntries);
    mAddEntries = Collections.unmodifiableList(addEntries);
  }

  /**
   * @return the entries to pop, in pop order (top first)
   */
  public Iterable<PageFlowStackEntry> getRemoveEntries()
  {
    return mRemoveEntries;
  }

  /**
   * @return the entries to push again, in push order (bottom first)
   */
  public Iterable<PageFlowStackEntry> getAddEntries()
  {
    return mAddEntries;
  }

  private final List<PageFlowStackEntry> mRemoveEntries;
  private final List<PageFlowStackEntry> mAddEntries;
}
