package oracle.adf.controller.metadata.model.beans;

import java.util.List;

/**
 * An element that may hold map-entries.
 */
public interface MapEntriesHolder
{
  /**
   * Returns the class of the map keys, or null.
   */
  public String getMapKeyClass();

  /**
   * Returns the class of the map values, or null.
   */
  public String getMapValueClass();

  /**
   * Returns the map entries in document order; empty if there are none.
   */
  public List<MapEntry> getMapEntries();
}
