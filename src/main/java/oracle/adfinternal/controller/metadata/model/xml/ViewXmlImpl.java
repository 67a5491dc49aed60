/*
 * Parses a view activity. parseMetadata walks the child elements once: it takes the page text and
 * a redirect flag, and hands bookmark and train-stop children to their own parsers. Everything
 * then goes into a Builder whose init chain sets the activity fields, then the train stop, then
 * the view fields. equivalentContent compares the page, the redirect flag, the inherited activity
 * and train-stop fields, and the bookmark.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;

/**
 * XML DOM-based implementation of a view activity:
 * <pre>
 * &lt;view id="home"&gt;
 *   &lt;page&gt;/home.xhtml&lt;/page&gt;
 *   &lt;redirect/&gt;           (optional)
 *   &lt;bookmark&gt;...&lt;/bookmark&gt;   (optional, unbounded task flow only)
 *   &lt;train-stop&gt;...&lt;/train-stop&gt; (optional, train task flows only)
 * &lt;/view&gt;
 * </pre>
 * The JSF view id of a view activity is derived from its activity id
 * (see {@link oracle.adf.controller.metadata.ActivityId#getViewId()}).
 */
public class ViewXmlImpl extends TrainStopContainerXmlImpl
  implements View, ActivityParsingLogic
{
  protected ViewXmlImpl()
  {
    super();
  }

  public String getPageName()
  {
    return mPageName;
  }

  public boolean isRedirect()
  {
    return mRedirect;
  }

  public Bookmark getBookmark()
  {
    return mBookmark;
  }

  /**
   * Returns null: the JSF view id of a view is derived from its activity id.
   */
  public String getViewId()
  {
    return null;
  }

  /**
   * Parses a view element.
   */
  public View parseMetadata(ParsingContext pc, Element element)
  {
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);
    String pageName = null;
    // Redirect stays false unless a redirect child appears; that child's content is never read.
    boolean redirect = false;
    Bookmark bookmark = null;
    TrainStop trainStop = null;

    // A later child of the same name replaces an earlier one, so a second page or bookmark element
    // wins. Children with other names are skipped without a warning.
    for (Element node : XmlUtil.getChildElements(element))
    {
      String name = node.getNodeName();
      if (name.equals("page"))
      {
        // The text of the page element itself is used. A null result triggers the warning below.
        pageName = XmlUtil.getNullifiedAndTrimmedNodeText(node);
      }
      else if (name.equals("redirect"))
      {
        redirect = true;
      }
      else if (name.equals("bookmark"))
      {
        bookmark = BookmarkXmlImpl.parse(pc, node);
      }
      else if (name.equals("train-stop"))
      {
        // TrainStopXmlImpl.parse receives the same parsing context, so it keeps its own node under
        // the same mutability rule as this method.
        trainStop = TrainStopXmlImpl.parse(pc, node);
      }
    }

    if (pageName == null)
    {
      // A missing page only logs a warning that names the view by its id attribute. The view is
      // still built with a null page name.
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "view " + uiInfo.getIdAttribute(), "page"));
    }

    Builder builder = new Builder().pageName(pageName).redirect(redirect).bookmark(bookmark);
    // The view-specific setters run first. trainStop and the inherited setters return base builder
    // types, so a view setter could not follow them in the same chain.
    builder.trainStop(trainStop).uiInfo(uiInfo).parsingContext(pc);
    if (pc.isMutable())
    {
      // The DOM element is kept only when the parsing context is mutable.
      builder.node(element);
    }
    return builder.build();
  }

  @Override
  protected boolean equivalentContent(ActivityXmlImpl other)
  {
    if (!(other instanceof ViewXmlImpl))
    {
      // An activity of another type never matches, even if its common fields are equal.
      return false;
    }
    ViewXmlImpl that = (ViewXmlImpl)other;
    // The cast to TrainStopContainerXmlImpl selects the inherited equivalent, which compares the
    // common activity fields and the train stops. A null bookmark matches only a null one;
    // otherwise BookmarkXmlImpl.equivalent decides.
    return equals(mPageName, that.mPageName) && (mRedirect == that.mRedirect) &&
      equivalent((TrainStopContainerXmlImpl)that) &&
      ((mBookmark == null) ? (that.mBookmark == null) :
       ((BookmarkXmlImpl)mBookmark).equivalent((BookmarkXmlImpl)that.mBookmark));
  }

  /**
   * Builds view activities.
   */
  protected static class Builder extends TrainStopContainerXmlImpl.Builder
  {
    public ViewXmlImpl.Builder pageName(String pageName)
    {
      mPageName = pageName;
      return this;
    }

    public ViewXmlImpl.Builder redirect(boolean redirect)
    {
      mRedirect = redirect;
      return this;
    }

    public ViewXmlImpl.Builder bookmark(Bookmark bookmark)
    {
      mBookmark = bookmark;
      return this;
    }

    @Override
    public ViewXmlImpl build()
    {
      ViewXmlImpl built = new ViewXmlImpl();
      init(built);
      return built;
    }

    protected void init(ViewXmlImpl built)
    {
      // The activity and train-stop fields are set first, and the view fields follow.
      super.init(built);
      built.mPageName = mPageName;
      built.mRedirect = mRedirect;
      built.mBookmark = mBookmark;
    }

    private String mPageName;
    private boolean mRedirect;
    private Bookmark mBookmark;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(ViewXmlImpl.class);

  private String mPageName;
  private boolean mRedirect;
  private Bookmark mBookmark;
}
