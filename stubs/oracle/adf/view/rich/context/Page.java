/*
 * Stand-in for ADF Faces' Page (oracle.adf.view.rich.context.Page): a page of the
 * application with attributes of its own. AdfFacesContext.getCurrentPage() gives the page
 * of the current JSF view, whose attributes survive the postbacks of that view.
 */
package oracle.adf.view.rich.context;

import java.util.Map;

public abstract class Page
{
  /**
   * @return the attributes of the page (mutable)
   */
  public abstract Map<String, Object> getAttributes();
}
