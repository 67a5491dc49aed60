/*
 * Holds a parsed bookmark element: the UI info it extends, its url-parameter children keyed by
 * name, and the text of its method child. parse reads these from a DOM node and hands them to a
 * Builder, which copies them into a new instance; the DOM node is attached only for a mutable
 * parsing context. The setters and the add and remove methods edit the DOM through the inherited
 * AdfcNodeImpl helpers. They never touch the parameter map or the method field, which keep the
 * values from parse time.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class BookmarkXmlImpl extends UIInfoXmlImpl implements Bookmark
{
  /**
   * URL parameters keyed by name.
   */
  private Map<String, UrlParameter> mParameters;
  private String mMethod;
  
  private static final ADFLogger LOG = LogUtils.createADFLogger(BookmarkXmlImpl.class);
   
  protected BookmarkXmlImpl()
  {
    super();
  }
  
  @Override
  public Map<String, UrlParameter> getUrlParameters()
  {
    return mParameters;
  }
  
  @Override
  public String getMethod()
  {
    return mMethod;
  }
  
  public static Bookmark parse(ParsingContext pc, Node node)
  {
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    
    List<Node> parameterNodes = XmlUtil.getChildrenByName(node, "url-parameter");
    // The capacity keeps the expected entries under HashMap's default 0.75 load factor; for 3
    // nodes, 3 / 0.75 = 4.0, so the capacity is 4 + 1 = 5.
    Map<String, UrlParameter> parameters =
      new HashMap<String, UrlParameter>((int)((parameterNodes.size() / 0.75F)) + 1);
    for (Node parameterNode : parameterNodes)
    {
      UrlParameter urlParam = UrlParameterXmlImpl.parse(pc, parameterNode);
      // Parameters that parse to null are skipped. When two parameters share a name, the later one
      // replaces the earlier one.
      if (urlParam != null)
      {
        parameters.put(urlParam.getName(), urlParam);
      }
    }
    
    Node methodNode = XmlUtil.getChildByName(node, "method");
    String method = XmlUtil.getNullifiedAndTrimmedNodeText(methodNode);
      
    Builder builder = new Builder().
      parameters(parameters).
      method(method);
    builder.uiInfo(uiInfo).parsingContext(pc);
    // Without a mutable context no DOM node is attached, so the bookmark stays detached from the
    // document it was read from.
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }
  
  protected static Node createBookmarkNode(ParsingContext pc, Document document)
  {
    return XmlUtil.createNode(document, "bookmark");
  }
  
  public boolean setMethod(String method)
  {
    // Only the method child in the DOM changes; mMethod is not updated, so getMethod still returns
    // the parsed value.
    return setNodeValue("method", method);
  }
  
  /**
   * Finds attached parameter with the given name. if not found, returns null.
   * @param name
   * @return
   */
  public UrlParameter getUrlParameter(String name)
  {
    ParsingContext pc = getParsingContext();
    name = XmlUtil.nullifyAndTrim(name);
    
    // A name that nullifyAndTrim turns into null is logged as SEVERE and returns null, the same
    // result as an unknown name.
    if (name == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_PARAMETER_NAME");
      return null;
    }
    
    // The lookup uses the map built at parse time, so parameters added later through
    // addUrlParameter are not found here.
    return mParameters.get(name);
  }
  /**
   * Add the given URL parameter to the URL parameter list. The node is assumed
   * to point to the parameter node.
   *
   * @param parameter
   * @return true if parameter added, false if not added.
   */
  public boolean addUrlParameter(UrlParameter parameter)
  {
    // The current names are the map keys. A duplicate name is rejected with
    // DTRT_PARAMETER_ALREADY_DEFINED, and a node not named url-parameter is rejected with
    // DTRT_NODE_NAME_NOT_EXPECTED.
    return addParameter(mParameters != null ? mParameters.keySet() : null,
                        parameter != null ? parameter.getName() : null,
                        parameter, "url-parameter", LOG);
  }
  /**
   * Removes the <code>parameter</code> from this element.
   * <p>
   * If the resource the node is bound to is not mutable, the method will fail.
   * @param parameter URL parameter to remove
   * @return
   */
  public boolean removeUrlParameter(UrlParameter parameter)
  {
    // A name that is not a key fails with DTRT_PARAMETER_NOT_FOUND; otherwise the parameter's node
    // is removed from this element's DOM node.
    return removeParameter(mParameters != null ? mParameters.keySet() : null,
                           parameter != null ? parameter.getName() : null,
                           parameter, LOG);
  }
  
  boolean equivalent(BookmarkXmlImpl other)
  {
    if (this == other) { return true; }
    if (other == null) { return false; }
    
    boolean result = equals(mMethod, other.mMethod) &&
                     super.equivalent(other);
    if (!result) { return false; }
    
    // Because the sizes are checked first, looping over only this map's keys is enough to compare
    // both maps.
    if (mParameters.size() != other.mParameters.size()) { return false; }
    for (String name : mParameters.keySet())
    {
      // These casts assume every stored value is a UrlParameterXmlImpl; any other implementation
      // throws ClassCastException.
      UrlParameterXmlImpl param = (UrlParameterXmlImpl)mParameters.get(name);
      UrlParameterXmlImpl otherParam = (UrlParameterXmlImpl)other.mParameters.get(name);
      if (param != null)
      {
        if (!param.equivalent(otherParam))
        {
          result = false;
          break;
        }
      }
      else
      {
        if (otherParam != null)
        {
          result = false;
          break;
        }
      }
    }
    return result;
  }
  
  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    /**
     * Starting from an empty map gives a bookmark built without parameters() an empty map. Passing
     * null to parameters() makes init throw a NullPointerException.
     */
    private Map<String, UrlParameter> mParameters = Collections.emptyMap();
    private String mMethod;
    
    public Builder()
    {    
      super();
    }
    
    public Builder parameters(Map<String, UrlParameter> parameters)
    {
      mParameters = parameters;
      return this;
    }
    
    public Builder method(String method)
    {
      mMethod = method;
      return this;
    }
    
    @Override
    public BookmarkXmlImpl build()
    {
      BookmarkXmlImpl built = new BookmarkXmlImpl();
      init(built);
      return built;
    }
    
    protected void init(BookmarkXmlImpl built)
    {
      super.init(built);
      
      // unmodifiableMap returns a read-only view, not a copy, so later changes to the map given to
      // the builder still show through.
      built.mParameters = Collections.unmodifiableMap(mParameters);
      built.mMethod = mMethod;
    }    
  }    
}
