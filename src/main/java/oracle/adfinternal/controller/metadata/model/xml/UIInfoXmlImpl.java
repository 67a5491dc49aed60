/*
 * Holds a description, a display name, and small and large icon paths taken from an element's
 * children, and writes edits back to those children. parse scans the direct element children,
 * collapsing whitespace in the description and display-name text and reading icon paths from an
 * icon child. It then builds through Builder with the id attribute and, in mutable contexts, the
 * node. Other metadata types reuse parse and Builder.uiInfo so their own objects carry these
 * values. Each setter checks that modification is allowed, changes the DOM, and only then caches
 * the normalized value.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML DOM-based implementation of UIInfo in task flow metadata files. This
 * object may be modified, and changes are applied to the underlying XML DOM.
 */
public class UIInfoXmlImpl
        extends AdfcNodeImpl
        implements UIInfo {


    protected UIInfoXmlImpl() {
    }

    /**
     * Copies superclass state first, then the four UI strings.
     */
    protected UIInfoXmlImpl(UIInfoXmlImpl uiInfo) {
        super(uiInfo);
        mDescription = uiInfo.mDescription;
        mDisplayName = uiInfo.mDisplayName;
        mLargeIcon = uiInfo.mLargeIcon;
        mSmallIcon = uiInfo.mSmallIcon;
    }

    /**
     * The object is its own UIInfo, so callers get this instead of a copy.
     */
    public UIInfo getUIInfo() {
        return this;
    }


    public String getDescription() {
        return mDescription;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getLargeIcon() {
        return mLargeIcon;
    }

    public String getSmallIcon() {
        return mSmallIcon;
    }


    public static UIInfo parse(ParsingContext pc,
                               Node n) {
        Node node = null;
        String description = null;
        String displayName = null;
        String smallIcon = null;
        String largeIcon = null;

        node = n;
        if (node != null) {

            NodeList kids = node.getChildNodes();
            int count = kids.getLength();
            // When an element repeats, the later one wins. For example, two description children
            // leave the text of the second.
            for (int i = 0; i < count; ++i) {
                node = kids.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String name = node.getNodeName();
                    if (name.equals("description")) {
                        // The text is trimmed, then CollapsedStringAdapter turns each internal run
                        // of whitespace into one space. For example, " a \n  b " becomes "a b".
                        String d = XmlUtil.getNullifiedAndTrimmedNodeText(node);
                        CollapsedStringAdapter adapter =
                            new CollapsedStringAdapter();
                        description = adapter.unmarshal(d);
                    } else if (name.equals("display-name")) {
                        String d = XmlUtil.getNullifiedAndTrimmedNodeText(node);
                        CollapsedStringAdapter adapter =
                            new CollapsedStringAdapter();
                        displayName = adapter.unmarshal(d);
                    } else if (name.equals("icon")) {
                        // Icon paths are only trimmed, not collapsed, unlike the description and
                        // display name.
                        Node iconChild =
                            XmlUtil.getChildByName(node, "small-icon");
                        if (iconChild != null) {
                            smallIcon =
                                    XmlUtil.getNullifiedAndTrimmedNodeText(iconChild);
                        }
                        iconChild = XmlUtil.getChildByName(node, "large-icon");
                        if (iconChild != null) {
                            largeIcon =
                                    XmlUtil.getNullifiedAndTrimmedNodeText(iconChild);
                        }
                    }
                }
            }
        }

        String id = XmlUtil.getAttributeText(n, "id");

        Builder builder = new Builder().description(description).displayName(displayName).largeIcon(largeIcon).smallIcon(smallIcon);
        builder.parsingContext(pc).id(id);
        // The node is kept only for mutable contexts, which are the only ones whose edits reach
        // the DOM.
        if (pc.isMutable()) {
            builder.node(n);
        }
        return builder.build();
    }


    /**
     * Appends description, then display-name, then an icon element holding small-icon before
     * large-icon. The icon element is built only when at least one path is non-null, and it is
     * inserted only if it was created.
     */
    @SuppressWarnings("ConstantConditions")
    protected static void appendUIInfo(ParsingContext pc,
                                       Node parent,
                                       String description,
                                       String displayName,
                                       String largeIcon,
                                       String smallIcon) {

        XmlUtil.createAndInsertNode(pc, parent, "description", description);
        XmlUtil.createAndInsertNode(pc, parent, "display-name", displayName);
        if ((largeIcon != null) || (smallIcon != null)) {
            Node icon =
                XmlUtil.createNode(parent.getOwnerDocument(), "icon");
            if (icon != null) {
                XmlUtil.createAndInsertNode(pc, icon, "small-icon", smallIcon);
                XmlUtil.createAndInsertNode(pc, icon, "large-icon", largeIcon);
                XmlUtil.insertNode(pc, parent, icon);
            }
        }
    }


    /**
     * Updates the DOM first. The cached value is normalized the same way parse does it, so
     * getDescription matches what a re-parse of the document would return.
     */
    public boolean setDescription(String description) {
        if (!checkModificationAllowed()) {
            return false;
        }

        ParsingContext pc = getParsingContext();
        if (!XmlUtil.setAddOrRemoveNode(pc, getNode(), "description", description)) {
            return false;
        }
        // The value is cached only after the DOM update succeeds. A failed update leaves the old
        // value.
        mDescription = new CollapsedStringAdapter().unmarshal(XmlUtil.nullifyAndTrim(description));
        return true;
    }


    public boolean setDisplayName(String displayName) {
        if (!checkModificationAllowed()) {
            return false;
        }

        ParsingContext pc = getParsingContext();
        if (!XmlUtil.setAddOrRemoveNode(pc, getNode(), "display-name", displayName)) {
            return false;
        }
        mDisplayName = new CollapsedStringAdapter().unmarshal(XmlUtil.nullifyAndTrim(displayName));
        return true;
    }

    /**
     * Like parse, the cached icon path is only trimmed.
     */
    public boolean setLargeIcon(String largeIcon) {
        if (!setIcon(largeIcon, "large-icon")) {
            return false;
        }
        mLargeIcon = XmlUtil.nullifyAndTrim(largeIcon);
        return true;
    }

    public boolean setSmallIcon(String smallIcon) {
        if (!setIcon(smallIcon, "small-icon")) {
            return false;
        }
        mSmallIcon = XmlUtil.nullifyAndTrim(smallIcon);
        return true;
    }

    /**
     * Shared by both icon setters. If there is no icon element and the trimmed value is null,
     * there is nothing to remove, so it returns true without touching the DOM. Otherwise it
     * creates the icon element if needed and sets, adds or removes the named child. Clearing a
     * path leaves the icon element itself in place.
     */
    private boolean setIcon(String icon,
                            String nodeName) {
        if (!checkModificationAllowed()) {
            return false;
        }
        String trimmed = XmlUtil.nullifyAndTrim(icon);
        ParsingContext pc = getParsingContext();
        Node parent = XmlUtil.getChildByName(getNode(), "icon");

        if (parent == null) {
            if (trimmed == null) {
                return true;
            }
            parent = XmlUtil.createNode(getDocument(), "icon");
            if (!XmlUtil.insertNode(pc, getNode(), parent)) {
                return false;
            }
        }

        return (XmlUtil.setAddOrRemoveNode(pc, parent, nodeName, trimmed));
    }


    /**
     * Compares the four cached strings, then the superclass state. DOM nodes are not compared
     * here.
     */
    protected boolean equivalent(UIInfoXmlImpl other,
                                 boolean checkContentOnly) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (!(equals(mDescription, other.mDescription))) {
            return false;
        } else if (!equals(mDisplayName, other.mDisplayName)) {
            return false;
        } else if (!(equals(mSmallIcon, other.mSmallIcon))) {
            return false;
        } else if (!(equals(mLargeIcon, other.mLargeIcon))) {
            return false;
        }

        return super.equivalent(other, checkContentOnly);
    }

    /**
     * Collects UI values for subclass builders. uiInfo copies all four values from any UIInfo, and
     * a null argument leaves the fields as they were.
     */
    public static class Builder
            extends AdfcNodeImpl.Builder {
        private String mDescription;
        private String mDisplayName;
        private String mLargeIcon;
        private String mSmallIcon;

        public Builder() {
        }

        public UIInfoXmlImpl.Builder uiInfo(UIInfo uiInfo) {
            if (uiInfo != null) {
                mDescription = uiInfo.getDescription();
                mDisplayName = uiInfo.getDisplayName();
                mLargeIcon = uiInfo.getLargeIcon();
                mSmallIcon = uiInfo.getSmallIcon();
            }
            return this;
        }

        public UIInfoXmlImpl.Builder description(String description) {
            mDescription = description;
            return this;
        }

        public UIInfoXmlImpl.Builder displayName(String displayName) {
            mDisplayName = displayName;
            return this;
        }

        public UIInfoXmlImpl.Builder largeIcon(String largeIcon) {
            mLargeIcon = largeIcon;
            return this;
        }

        public UIInfoXmlImpl.Builder smallIcon(String smallIcon) {
            mSmallIcon = smallIcon;
            return this;
        }

        @Override
        public UIInfoXmlImpl build() {
            UIInfoXmlImpl built = new UIInfoXmlImpl();
            init(built);
            return built;
        }

        /**
         * Subclass init methods call this first, then copy their own fields.
         */
        protected void init(UIInfoXmlImpl built) {
            super.init(built);

            built.mDescription = mDescription;
            built.mDisplayName = mDisplayName;
            built.mLargeIcon = mLargeIcon;
            built.mSmallIcon = mSmallIcon;

        }


    }


    /**
     * Cached, normalized values that the getters return. They change only through parse, the
     * Builder or a successful setter.
     */
    private String mDescription;
    private String mDisplayName;
    private String mLargeIcon;
    private String mSmallIcon;

}
