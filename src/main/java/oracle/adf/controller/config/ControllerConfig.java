package oracle.adf.controller.config;

import oracle.adfinternal.controller.InternalConstants;

/**
 * Gives the values of the controller's settings ({@link ControllerProperty}), read from the
 * web application's settings file, converted to the type of each setting's default.
 */
public final class ControllerConfig
{
  private ControllerConfig()
  {
  }

  /**
   * @return the value the application sets, as text, or null if it sets none
   */
  public static String getCurrentProperty(ControllerProperty property)
  {
    return InternalConstants.getSetting(property.name());
  }

  /**
   * @return the given text converted to the type of the property's default, or the default
   *         if the text is null or empty
   */
  public static Object getDefaultedProperty(ControllerProperty property, String value)
  {
    Object defaultValue = property.getDefaultValue();
    if (value == null || value.trim().length() == 0)
      return defaultValue;

    value = value.trim();
    if (defaultValue instanceof Boolean)
      return Boolean.valueOf(value);
    if (defaultValue instanceof Long)
      return Long.valueOf(value);
    if (defaultValue instanceof Integer)
      return Integer.valueOf(value);
    return value;
  }

  /**
   * @return the value of the property, or its default if the application sets none
   */
  public static Object getProperty(ControllerProperty property)
  {
    return getDefaultedProperty(property, getCurrentProperty(property));
  }
}
