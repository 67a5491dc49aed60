package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Map;

import oracle.adf.controller.metadata.model.ActivityType;

/**
 * Knows the activity types (the element names of activities) and the parsing logic of
 * each: view, url-view, task-flow-call, task-flow-return and save-point-restore.
 */
public final class ActivityParsingLogicFactory
{
  private ActivityParsingLogicFactory()
  {
  }

  /**
   * Tells whether an element name is an activity type.
   */
  public static boolean isValidActivityType(String elementName)
  {
    return LOGICS.containsKey(elementName);
  }

  /**
   * Returns the parsing logic of an activity type.
   */
  public static ActivityParsingLogic getActivityParsingLogic(String activityType)
  {
    return LOGICS.get(activityType);
  }

  /**
   * Returns the canonical (interned) name of an activity type, so that it may be compared
   * with a string literal, or null if the name is no activity type.
   */
  public static String getActivityType(String elementName)
  {
    return isValidActivityType(elementName) ? elementName.intern() : null;
  }

  private static final Map<String, ActivityParsingLogic> LOGICS =
    Map.of(ActivityType.VIEW, new ViewXmlImpl(), ActivityType.URL_VIEW, new UrlViewXmlImpl(),
           ActivityType.TASK_FLOW_CALL, new TaskFlowCallXmlImpl(),
           ActivityType.TASK_FLOW_RETURN, new TaskFlowReturnXmlImpl(),
           ActivityType.SAVE_POINT_RESTORE, new SavePointRestoreXmlImpl());
}
