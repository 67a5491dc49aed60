/*
 * Models task-flow reentry as two flags, allowed and outcome-dependent, read from the mode child
 * of a reentry element and kept in step with the DOM when edited. parse picks the mode by checking
 * children in a fixed order, adds the UI info read from the same element, and hands everything to
 * the Builder, which gets the node only when the parsing context is mutable. setAllowed and
 * setOutcomeDependent first pass checkModificationAllowed, then swap the mode child and update the
 * flags only once the DOM change has succeeded. createTaskFlowReentryNode builds a fresh element
 * with one mode child.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowReentry;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of the re-entrancy information within task
 * flow metadata files. This object may be modified, and changes are applied
 * to the underlying XML DOM.
 */
public final class TaskFlowReentryXmlImpl
        extends UIInfoXmlImpl
        implements TaskFlowReentry {


    /**
     * Instances come only from Builder.build, which fills the fields in init.
     */
    protected TaskFlowReentryXmlImpl() {
    }

    public boolean isAllowed() {
        return mIsAllowed;
    }

    public boolean isOutcomeDependent() {
        return mIsOutcomeDependent;
    }

    /**
     * Yields the reentry used when none is declared: allowed and not outcome-dependent. With a
     * mutable context it records the document and the element name "task-flow-reentry" instead of
     * an existing node.
     */
    public static TaskFlowReentry getDefaultReentry(ParsingContext pc,
                                                    Document document) {
        TaskFlowReentryXmlImpl.Builder builder = new TaskFlowReentryXmlImpl.Builder().
                isAllowed(true).isOutcomeDependent(false);

        builder.parsingContext(pc);
        if (pc.isMutable()) {
            builder.document(document).
                    nodeName("task-flow-reentry");
        }

        return builder.build();
    }


    /**
     * creates a TaskFlowReentry from a task-flow-reentry node. The parsing
     * logic presumes that a missing reentry child node indicates that
     * task-flow reentry is allowed.
     */
    public static TaskFlowReentry parse(ParsingContext pc,
                                        Node n) {
        // A null node yields null rather than the default reentry.
        if (n == null) {
            return null;
        }

        // These defaults hold when the node has no mode child and is not itself named
        // task-flow-reentry.
        boolean isAllowed = true;
        boolean isOutcomeDependent = false;

        String nodeName = n.getNodeName();

        // Checks run in a fixed order: not-allowed beats outcome-dependent, which beats allowed.
        // For example, a node holding both reentry-not-allowed and reentry-allowed gives isAllowed
        // false.
        Node node = XmlUtil.getChildByName(n, "reentry-not-allowed");
        if (node != null) {
            isAllowed = false;
        } else {
            node = XmlUtil.getChildByName(n, "reentry-outcome-dependent");
            if (node != null) {
                // Outcome-dependent leaves isAllowed true, so this mode always counts as allowed.
                isOutcomeDependent = true;
            } else {
                node =
                        XmlUtil.getChildByName(n, "reentry-allowed");

                //an explicit <task-flow-reentry> element must define its
                //reentry mode, otherwise the file is not valid
                if (node == null &&
                    nodeName.equals("task-flow-reentry")) {
                    LOG.warning("MUST_SPECIFY_OR",
                                XmlUtil.addLocation(LOG,
                                                    pc,
                                                    "reentry-allowed",
                                                    "reentry-not-allowed",
                                                    "task-flow-reentry"));
                    // An explicit task-flow-reentry with no mode child gives the caller null
                    // instead of a default object, after the warning names the required choices.
                    return null;
                }
            }
        }

        // Description, display name and icons come from the same node, so the reentry also carries
        // UI info.
        final UIInfo uiInfo = UIInfoXmlImpl.parse(pc, n);

        Builder builder = new TaskFlowReentryXmlImpl.Builder().
                isAllowed(isAllowed).
                isOutcomeDependent(isOutcomeDependent);

        builder.uiInfo(uiInfo).parsingContext(pc);
        if (pc.isMutable()) {
            builder.node(n);
        }
        return builder.build();

    }


    /**
     * Replaces the mode child with reentry-allowed or reentry-not-allowed. Example: the current
     * mode is outcome-dependent and setAllowed(false) is called. No reentry-not-allowed exists,
     * there is no reentry-allowed to remove, the outcome-dependent child is removed, and
     * reentry-not-allowed is inserted, leaving both flags false. setAllowed(true) in that state
     * returns false instead.
     */
    public boolean setAllowed(boolean allowed) {
        if (!checkModificationAllowed()) {
            return false;
        }

        ParsingContext pc = getParsingContext();
        Node node;
        String nodeName = allowed ? "reentry-allowed" : "reentry-not-allowed";

        //fail if the requested node is already present
        node = XmlUtil.getChildByName(getNode(), nodeName);
        // Asking for the mode that is already set fails and logs, rather than succeeding quietly.
        if (node != null) {
            XmlUtil.log(LOG, Level.SEVERE, pc,
                        "DTRT_REENTRY_ALREADY_DEFINED");
            return false;
        }

        String otherNodeName =
allowed ? "reentry-not-allowed" : "reentry-allowed";

        //remove the other node, if it exists
        if (!XmlUtil.removeNodeIfExists(getNode(), otherNodeName)) {
            return false;
        }

        //an outcome-dependent node conflicts with "allowed"; for
        //"not allowed" it is replaced
        node = XmlUtil.getChildByName(getNode(), "reentry-outcome-dependent");
        if (node != null) {
            if (allowed) {
                XmlUtil.log(LOG, Level.SEVERE, pc,
                            "DTRT_REENTRY_ALREADY_DEFINED");
                return false;
            } else {
                if (!XmlUtil.removeNode(getNode(), node)) {
                    return false;
                }
            }
        }

        node = XmlUtil.createAndInsertNode(pc, getNode(), nodeName);
        if (node == null) {
            return false;
        }

        // The flags change only after the new element is in place, and any explicit allowed or
        // not-allowed mode clears outcome-dependent.
        mIsAllowed = allowed;
        mIsOutcomeDependent = false;
        return true;
    }

    /**
     * Makes reentry outcome-dependent, failing if it already is, removing the current allowed or
     * not-allowed child, and inserting reentry-outcome-dependent.
     */
    public boolean setOutcomeDependent() {
        if (!checkModificationAllowed()) {
            return false;
        }

        ParsingContext pc = getParsingContext();
        Node node;
        String nodeName = "reentry-outcome-dependent";

        //check whether the new node already exists
        node = XmlUtil.getChildByName(getNode(), nodeName);
        // nodeName is reused here to name the current mode element, which is worked out from the
        // cached flag and not read from the DOM.
        nodeName = mIsAllowed ? "reentry-allowed" : "reentry-not-allowed";

        if (node != null) {
            XmlUtil.log(LOG, Level.SEVERE, pc,
                        "DTRT_REENTRY_ALREADY_DEFINED");
            return false;
        }

        //remove the other node, if it exists
        if (!XmlUtil.removeNodeIfExists(getNode(), nodeName)) {
            return false;
        }

        node = XmlUtil.createAndInsertNode(pc, getNode(), "reentry-outcome-dependent");
        if (node == null) {
            return false;
        }
        // Both flags become true, matching how parse treats an outcome-dependent element.
        mIsAllowed = true;
        mIsOutcomeDependent = true;
        return true;
    }


    /**
     * Outcome-dependent takes precedence over isAllowed. For example, (false, true) produces a
     * reentry-outcome-dependent child. A failure to create any element returns null.
     */
    protected static Node createTaskFlowReentryNode(ParsingContext pc,
                                                    Document document,
                                                    boolean isAllowed,
                                                    boolean isOutcomeDependent) {
        Node node = XmlUtil.createNode(document, "task-flow-reentry");
        if (node == null) {
            return null;
        }

        if (isOutcomeDependent) {
            Node child =
                    XmlUtil.createAndInsertNode(pc, node, "reentry-outcome-dependent");
            if (child == null) {
                return null;
            }
        } else if (isAllowed) {
            Node child =  XmlUtil.createAndInsertNode(pc, node, "reentry-allowed");
            if (child == null) {
                return null;
            }
        } else {
            Node child =
            XmlUtil.createAndInsertNode(pc, node, "reentry-not-allowed");
            if (child == null) {
                return null;
            }
        }
        return node;
    }


    /**
     * Compares both flags, then defers to the UI info comparison, passing checkContentOnly through
     * unchanged.
     */
    boolean equivalent(TaskFlowReentryXmlImpl other,
                       boolean checkContentOnly) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (!(equals(mIsAllowed, other.mIsAllowed))) {
            return false;
        }
        if (!(equals(mIsOutcomeDependent, other.mIsOutcomeDependent))) {
            return false;
        }


        return super.equivalent(other, checkContentOnly);
    }

    /**
     * Adds the two reentry flags to the UI info builder. They are copied onto the built object
     * after super.init.
     */
    protected static class Builder
            extends UIInfoXmlImpl.
            Builder {
        private boolean mIsAllowed;
        private boolean mIsOutcomeDependent;

        public Builder() {
        }


        public TaskFlowReentryXmlImpl.Builder isAllowed(boolean isAllowed) {
            mIsAllowed = isAllowed;

            return this;
        }

        public TaskFlowReentryXmlImpl.Builder isOutcomeDependent(boolean isOutcomeDependent) {
            mIsOutcomeDependent = isOutcomeDependent;

            return this;
        }

        @Override
        public TaskFlowReentryXmlImpl build() {
            TaskFlowReentryXmlImpl built = new TaskFlowReentryXmlImpl();
            init(built);
            return built;
        }

        protected void init(TaskFlowReentryXmlImpl built) {
            super.init(built);
            built.mIsAllowed = mIsAllowed;
            built.mIsOutcomeDependent = mIsOutcomeDependent;
        }
    }

    /**
     * Cached mode, read by the getters without touching the DOM. In the values that parse and the
     * setters produce, mIsOutcomeDependent is true only together with mIsAllowed.
     */
    private boolean mIsAllowed;
    private boolean mIsOutcomeDependent;

    private static final ADFLogger LOG =
        LogUtils.createADFLogger(TaskFlowReentryXmlImpl.class);
}
