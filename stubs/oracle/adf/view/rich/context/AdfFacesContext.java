/*
 * Stand-in for ADF Faces' AdfFacesContext (oracle.adf.view.rich.context.AdfFacesContext):
 * the ADF Faces view of the current faces request, with the notion of the current page.
 *
 * The page of the current JSF view keeps its attributes in the view map of the UIViewRoot,
 * so they survive the postbacks of that view; before a view root exists they are kept in
 * the request map, and are moved into the view map once the view root is there.
 * createPage() gives a page whose encodeURL(url) puts the page attribute "adfcToken" (the
 * controller's state token) on the URL as the parameter "_adf.ctrl-state".
 */
package oracle.adf.view.rich.context;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import oracle.adfinternal.controller.util.UrlParams;

public final class AdfFacesContext
{
  private AdfFacesContext(FacesContext facesContext)
  {
    mFacesContext = facesContext;
  }

  /**
   * @return the context of the current faces request, or null outside one
   */
  public static AdfFacesContext getCurrentInstance()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    return (fc == null) ? null : new AdfFacesContext(fc);
  }

  /**
   * @return the page of the current JSF view, never null
   */
  public Page getCurrentPage()
  {
    return new CurrentPage(getCurrentPageAttributes());
  }

  /**
   * @return a new page, not shown yet, with no attributes
   */
  public UnassociatedPage createPage()
  {
    return new NewPage();
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> getCurrentPageAttributes()
  {
    Map<String, Object> requestMap = mFacesContext.getExternalContext().getRequestMap();
    Map<String, Object> early = (Map<String, Object>)requestMap.get(PAGE_ATTRIBUTES_KEY);
    UIViewRoot root = mFacesContext.getViewRoot();
    if (root == null)
    {
      if (early == null)
      {
        early = new HashMap<String, Object>();
        requestMap.put(PAGE_ATTRIBUTES_KEY, early);
      }
      return early;
    }

    Map<String, Object> viewMap = root.getViewMap(true);
    Map<String, Object> attributes = (Map<String, Object>)viewMap.get(PAGE_ATTRIBUTES_KEY);
    if (attributes == null)
    {
      attributes = new HashMap<String, Object>();
      viewMap.put(PAGE_ATTRIBUTES_KEY, attributes);
    }
    if (early != null)
    {
      // attributes set in this request before the view root existed belong to this view
      requestMap.remove(PAGE_ATTRIBUTES_KEY);
      attributes.putAll(early);
    }
    return attributes;
  }

  /**
   * The page of the current view, over the attributes map found for it.
   */
  private static final class CurrentPage extends Page
  {
    CurrentPage(Map<String, Object> attributes)
    {
      mAttributes = attributes;
    }

    public Map<String, Object> getAttributes()
    {
      return mAttributes;
    }

    private final Map<String, Object> mAttributes;
  }

  /**
   * A page that is not shown yet.
   */
  private static final class NewPage extends UnassociatedPage
  {
    public Map<String, Object> getAttributes()
    {
      return mAttributes;
    }

    /**
     * @return the URL with its _adf.ctrl-state parameter replaced by the page's "adfcToken"
     *   attribute; the URL unchanged if the page has no token
     */
    public String encodeURL(String url)
    {
      Object token = mAttributes.get(TOKEN_ATTRIBUTE);
      if (token == null)
      {
        return url;
      }
      int hash = url.indexOf('#');
      String fragment = (hash < 0) ? "" : url.substring(hash);
      String base = url.substring(0, url.length() - fragment.length());
      try
      {
        return UrlParams.addUrlParam(UrlParams.removeUrlParam(base, STATE_PARAMETER),
                                     STATE_PARAMETER, token) + fragment;
      }
      catch (UnsupportedEncodingException e)
      {
        throw new IllegalStateException(e);
      }
    }

    private final Map<String, Object> mAttributes = new HashMap<String, Object>();
  }

  private final FacesContext mFacesContext;

  private static final String PAGE_ATTRIBUTES_KEY = "oracle.adf.view.rich.context.Page.attributes";
  private static final String TOKEN_ATTRIBUTE = "adfcToken";
  private static final String STATE_PARAMETER = UrlParams.CONTROLLER_STATE_INSTANCE;
}
