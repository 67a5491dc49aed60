package oracle.adf.controller.metadata.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The activity types: the XML element names of the activities.
 */
public final class ActivityType
{
  private ActivityType()
  {
  }

  public static final String VIEW = "view";
  public static final String URL_VIEW = "url-view";
  public static final String TASK_FLOW_CALL = "task-flow-call";
  public static final String TASK_FLOW_RETURN = "task-flow-return";
  public static final String SAVE_POINT_RESTORE = "save-point-restore";

  /** The activity types a mobile (adfc-mobile-config) document may hold. */
  public static final Set<String> MOBILE_ACTIVITIES = Collections.unmodifiableSet(
    new LinkedHashSet<String>(Arrays.asList(VIEW, URL_VIEW, TASK_FLOW_CALL, TASK_FLOW_RETURN)));
}
