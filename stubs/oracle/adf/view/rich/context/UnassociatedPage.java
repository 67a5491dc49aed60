/*
 * Stand-in for ADF Faces' UnassociatedPage (oracle.adf.view.rich.context.UnassociatedPage):
 * a page not yet shown, made by AdfFacesContext.createPage(), whose attributes go with the
 * URLs that it encodes.
 */
package oracle.adf.view.rich.context;

public abstract class UnassociatedPage extends Page
{
  /**
   * @param url a URL to the page
   * @return the URL carrying the page's state (see AdfFacesContext.createPage())
   */
  public abstract String encodeURL(String url);
}
