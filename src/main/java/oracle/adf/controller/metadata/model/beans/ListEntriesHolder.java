package oracle.adf.controller.metadata.model.beans;

import java.util.List;

/**
 * An element that may hold list-entries.
 */
public interface ListEntriesHolder
{
  /**
   * Returns the class of the list values, or null.
   */
  public String getListValueClass();

  /**
   * Returns the list entries in document order; empty if there are none.
   */
  public List<CollectionEntry> getListEntries();
}
