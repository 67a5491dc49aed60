/*
 * Parses a task flow's visibility element into one URL-invocation setting. parse scans the child
 * elements and remembers the last url-invoke-allowed or url-invoke-disallowed tag. If the element
 * has children but neither tag, the setting is CALCULATED. An element with no child elements logs
 * a warning and yields null. The Builder copies the setting into the instance through the init
 * chain.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UrlInvokeType;
import oracle.adf.controller.metadata.model.Visibility;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of the visibility element of a task flow:
 * {@code <visibility><url-invoke-allowed/></visibility>} or
 * {@code <url-invoke-disallowed/>}; other content leaves URL invocation calculated.
 */
public final class VisibilityXmlImpl extends AdfcNodeImpl implements Visibility
{
  protected VisibilityXmlImpl()
  {
    super();
  }

  public UrlInvokeType invokeUrlAllowed()
  {
    return mInvokeUrlAllowed;
  }

  /**
   * Parses a visibility element.
   * @return the visibility, or null if the element is empty
   */
  public static Visibility parse(ParsingContext pc, Node node)
  {
    UrlInvokeType type = null;
    // hasContent counts any child element, known or not, so an unknown child still produces a
    // Visibility rather than null. Text alone does not count.
    boolean hasContent = false;
    for (Element child : XmlUtil.getChildElements(node))
    {
      hasContent = true;
      String name = child.getNodeName();
      // Tags are matched against the names the UrlInvokeType constants report. When both tags
      // appear, the last one in document order wins.
      if (name.equals(UrlInvokeType.URL_INVOKE_ALLOWED.getName()))
      {
        type = UrlInvokeType.URL_INVOKE_ALLOWED;
      }
      else if (name.equals(UrlInvokeType.URL_INVOKE_DISALLOWED.getName()))
      {
        type = UrlInvokeType.URL_INVOKE_DISALLOWED;
      }
    }
    // For an empty element the caller gets no Visibility at all, so no parsing context or node is
    // recorded for it.
    if (!hasContent)
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", XmlUtil.addLocation(LOG, pc, "visibility"));
      return null;
    }

    // Example: for <visibility><foo/></visibility>, hasContent is true but type stays null, so the
    // setting becomes CALCULATED.
    Builder builder = new Builder().invokeUrlAllowed(
      (type != null) ? type : UrlInvokeType.CALCULATED);
    builder.parsingContext(pc);
    if (pc.isMutable())
    {
      // The DOM node is kept only when the parsing context is mutable.
      builder.node(node);
    }
    return builder.build();
  }

  /**
   * Builds visibilities.
   */
  protected static class Builder extends AdfcNodeImpl.Builder
  {
    public VisibilityXmlImpl.Builder invokeUrlAllowed(UrlInvokeType invokeUrlAllowed)
    {
      mInvokeUrlAllowed = invokeUrlAllowed;
      return this;
    }

    @Override
    public VisibilityXmlImpl build()
    {
      VisibilityXmlImpl built = new VisibilityXmlImpl();
      init(built);
      return built;
    }

    protected void init(VisibilityXmlImpl built)
    {
      // The inherited node fields are set before the URL-invocation setting.
      super.init(built);
      built.mInvokeUrlAllowed = mInvokeUrlAllowed;
    }

    private UrlInvokeType mInvokeUrlAllowed;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(VisibilityXmlImpl.class);

  private UrlInvokeType mInvokeUrlAllowed;
}
