package oracle.adf.controller;

/**
 * Converts the value of a URL parameter (of a bookmarkable view or of a task flow run from
 * a URL) between its runtime form and its string form on the URL. A parameter names its
 * converter with an EL expression that evaluates to an instance of this type.
 */
public interface UrlParameterConverter
{
  /**
   * @param value the string from the URL
   * @return the runtime value
   */
  Object getAsObject(String value);

  /**
   * @param value the runtime value
   * @return the string to put on the URL
   */
  String getAsString(Object value);
}
