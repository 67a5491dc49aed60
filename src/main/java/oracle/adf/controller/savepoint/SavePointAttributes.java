package oracle.adf.controller.savepoint;

import java.io.Serializable;

/**
 * Describes a save point to create: its name, a description for the user, and how long
 * it is kept.
 */
public class SavePointAttributes implements Serializable
{
  /** Attributes with no name, no description and the default time to live. */
  public static final SavePointAttributes EMPTY_SAVEPOINT_ATTRIBUTES =
    new SavePointAttributes(null, null, null);

  /**
   * @param name the name of the save point, may be null
   * @param description a description of the save point, may be null
   * @param timeToLive how long the save point is kept, in seconds; null for the default
   */
  public SavePointAttributes(String name, String description, Long timeToLive)
  {
    mName = name;
    mDescription = description;
    mTimeToLive = timeToLive;
  }

  public String getName()
  {
    return mName;
  }

  public String getDescription()
  {
    return mDescription;
  }

  /**
   * @return how long the save point is kept, in seconds, or null for the default
   */
  public Long getTimeToLive()
  {
    return mTimeToLive;
  }

  private final String mName;
  private final String mDescription;
  private final Long mTimeToLive;
  private static final long serialVersionUID = 1L;
}
