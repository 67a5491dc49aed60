package oracle.adf.controller.metadata.model;

import java.util.Map;

/**
 * The bookmark of a view activity of the unbounded task flow.
 */
public interface Bookmark extends UIInfo
{
  /**
   * Returns the URL parameters of the bookmark, keyed by name.
   */
  public Map<String, UrlParameter> getUrlParameters();

  /**
   * Returns the EL method expression called when the bookmark is dereferenced, or null.
   */
  public String getMethod();
}
