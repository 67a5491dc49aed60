package oracle.adf.controller.metadata.model;

import java.util.Map;

/**
 * Metadata of a url-view activity.
 */
public interface UrlView
{
  /**
   * Returns the URL (a literal or an EL expression).
   */
  public String getUrl();

  /**
   * Returns the parameters added to the URL, keyed by name.
   */
  public Map<String, UrlParameter> getUrlParameters();
}
