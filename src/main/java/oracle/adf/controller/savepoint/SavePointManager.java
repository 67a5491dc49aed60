package oracle.adf.controller.savepoint;

/**
 * Creates save points: snapshots of the state of the current window (its task flows,
 * their page flow and view scopes, and the model state) kept in a database, from which
 * the user can later resume.
 */
public interface SavePointManager
{
  /**
   * Creates a save point of the current window, described after its current task flow.
   * @return the id of the save point
   */
  String createSavePoint();

  /**
   * Creates a save point of the current window.
   * @param attributes the description of the save point; null for the default one
   * @return the id of the save point
   */
  String createSavePoint(SavePointAttributes attributes);

  /**
   * Sets how long the save points created afterwards in the current session are kept.
   * @param timeInSeconds the time to live, in seconds
   */
  void setSavePointTimeToLive(long timeInSeconds);
}
