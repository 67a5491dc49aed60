/*
 * Represents a URL view activity: a required url plus named url-parameter entries, read from an
 * element and editable in place. parse reads the UI info, then collects the url text and the
 * parameter elements in one pass over the children. It rejects a missing url with a logged parsing
 * exception and builds through Builder, setting the built object as its own metadata object.
 * Parameters sit in an unmodifiable map keyed by name, and adding or removing one goes through the
 * inherited parameter helpers.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.UrlView;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML DOM-based implementation of UrlView within task flow metadata files. This
 * object may be modified, and changes are applied to the underlying XML DOM.
 */
public class UrlViewXmlImpl
        extends ActivityXmlImpl
        implements UrlView, ActivityParsingLogic {

    protected UrlViewXmlImpl() {
    }

    public String getUrl() {
        return mUrl;
    }


    public Map<String, UrlParameter> getUrlParameters() {
        return mParameters;
    }

    // implementation of ActivityParsingLogic
    public UrlView parseMetadata(ParsingContext pc,
                                 Element e) {
        // Lets generic activity parsing reach the static parse.
        return parse(pc, e);
    }

    public static UrlView parse(ParsingContext pc,
                                Element e) {
        final UIInfo uiInfo = UIInfoXmlImpl.parse(pc, e);
        NodeList kids = e.getChildNodes();
        int count = kids.getLength();

        String url = null;
        List<Node> parameterNodes = new ArrayList<Node>();

        // Only direct element children count. A repeated url element leaves the last text, and
        // parameter elements keep document order.
        for (int i = 0; i < count; ++i) {
            Node node = kids.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getNodeName();
                if (name.equals("url")) {
                    url = XmlUtil.getNullifiedAndTrimmedNodeText(node);
                } else if (name.equals("url-parameter")) {
                    parameterNodes.add(node);
                }
            }
        }

        // Thrown when there is no url element or when its text comes back null from
        // getNullifiedAndTrimmedNodeText.
        if (url == null) {
            throw XmlUtil.createAndLogParsingException(pc,
                                                       ExceptionKey.URL_NULL,
                                                       null);
        }


        Map<String, UrlParameter> parameters = parseUrlParams(pc, parameterNodes);

        UrlViewXmlImpl.Builder builder = new UrlViewXmlImpl.Builder().url(url).parameters(parameters);
        // The activity type is always "url-view", whatever the element is named.
        builder.activityType("url-view");

        builder.uiInfo(uiInfo).parsingContext(pc);
        if (pc.isMutable()) {
            builder.node(e);
        }
        UrlViewXmlImpl urlView = builder.build();
        urlView.setMetadataObject(urlView);
        return urlView;

    }

    /**
     * An empty list returns the shared empty map. Otherwise the capacity is set so every entry
     * fits under HashMap's default 0.75 load factor: for 3 nodes, (int)(3 / 0.75) + 1 = 5.
     * Parameters that parse to null are skipped, and a later duplicate name replaces an earlier
     * one.
     */
    private static Map<String, UrlParameter> parseUrlParams(ParsingContext pc,
                                                            List<Node> nodes) {
        if (nodes.isEmpty()) {
            return Collections.<String, UrlParameter>emptyMap();
        }

        Map<String, UrlParameter> params = new HashMap<String, UrlParameter>((int)(nodes.size() / 0.75F) + 1);
        for (Node parameterNode : nodes) {
            UrlParameter urlParam =
                UrlParameterXmlImpl.parse(pc, parameterNode);
            if (urlParam != null) {
                params.put(urlParam.getName(), urlParam);
            }
        }
        return params;
    }


    /**
     * Builds a url-view element with a url child and returns null if either element cannot be
     * created.
     */
    protected static Node createUrlViewNode(ParsingContext pc,
                                            Document document,
                                            String url) {

        //create parent node
        Node urlViewNode = XmlUtil.createNode(document, "url-view");
        if (urlViewNode == null) {
            return null;
        }

        if (XmlUtil.createAndInsertNode(pc, urlViewNode, "url", url) == null) {
            return null;
        }

        return urlViewNode;
    }


    /**
     * Compares the url, then the map sizes, then each of this map's parameters against the other
     * map's entry with the same name. Because the sizes match, checking this map's keys covers
     * both maps. For example, {a, b} and {a, c} fail when b finds no counterpart.
     */
    boolean equivalent(UrlViewXmlImpl other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        }

        boolean result = equals(mUrl, other.mUrl);
        if (!result) {
            return false;
        }

        if (mParameters.size() != other.mParameters.size()) {
            return false;
        }

        for (String name : mParameters.keySet()) {
            UrlParameterXmlImpl param =
                (UrlParameterXmlImpl)mParameters.get(name);
            UrlParameterXmlImpl otherParam =
                (UrlParameterXmlImpl)other.mParameters.get(name);
            // The null branch applies only when a name is stored with a null value. It then needs
            // the other side to be null too.
            if (param != null) {
                if (!(param.equivalent(otherParam))) {
                    result = false;
                    break;
                }
            } else {
                if (otherParam != null) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }


    public boolean setUrl(String url) {
        // Hands the current and new url to the inherited helper together with the message key used
        // when no url is given.
        return setNotNullNodeValue("url",
                                   mUrl,
                                   url,
                                   LOG,
                                   "DTRT_URL_NOT_SPECIFIED");
    }

    public boolean addUrlParameter(UrlParameter parameter) {
        // When the map or the parameter is null, nulls are passed through to the helper rather
        // than being rejected here.
        return addParameter((mParameters != null ? mParameters.keySet() : null),
                            (parameter != null ? parameter.getName() : null),
                            parameter,
                            "url-parameter",
                            LOG);
    }

    public boolean removeUrlParameter(UrlParameter parameter) {

        return removeParameter((mParameters != null ? mParameters.keySet() : null),
                               (parameter != null ? parameter.getName() : null),
                               parameter, LOG);
    }

    protected static class Builder
            extends ActivityXmlImpl.Builder {
        private String mUrl;
        /**
         * Defaults to an empty map, so a build without parameters() still has a map. Passing null
         * to parameters() makes build throw, because Collections.unmodifiableMap rejects null.
         */
        private Map<String, UrlParameter> mParameters =
            Collections.<String, UrlParameter>emptyMap();

        public Builder() {
        }

        public UrlViewXmlImpl.Builder url(String url) {
            mUrl = url;
            return this;
        }

        public UrlViewXmlImpl.Builder parameters(Map<String, UrlParameter> parameters) {
            mParameters = parameters;
            return this;
        }


        @Override
        public UrlViewXmlImpl build() {
            UrlViewXmlImpl built = new UrlViewXmlImpl();
            init(built);
            return built;
        }

        protected void init(UrlViewXmlImpl built) {
            super.init(built);
            built.mUrl = mUrl;
            // Wrapped so that callers of getUrlParameters cannot change the parsed map through the
            // getter.
            built.mParameters = Collections.unmodifiableMap(mParameters);

        }

    }

    private static final ADFLogger LOG =
        LogUtils.createADFLogger(UrlViewXmlImpl.class);

    /**
     * Cached url and parameters. The getters return these directly without reading the DOM.
     */
    private String mUrl;
    private Map<String, UrlParameter> mParameters;


}
