/*
 * Reads a task-flow-call element from a DOM tree into an immutable in-memory object and, when the
 * parsing context is mutable, edits that same element in place. parse walks the direct child
 * elements once in source order. It stores single values at once and sets input-parameter,
 * return-value and task-flow-hint nodes aside in lists. After the loop it requires a static or
 * dynamic reference, converts the set-aside nodes through parseHintNodes and parseMappingNodes,
 * and hands everything to Builder, whose init wraps the maps and hint list as unmodifiable views.
 * The edit methods first pass checkModificationAllowed, then change the DOM node, removing sibling
 * elements that conflict with the new value.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.DialogDisplayType;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Image of a TaskFlowCallImpl object in memory
 */
public class TaskFlowCallXmlImpl extends TrainStopContainerXmlImpl
       implements TaskFlowCall, ActivityParsingLogic {
    
    /**
     * One logger shared by all instances and by the static parsing helpers, which have no instance
     * to log through.
     */
    private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowCallXmlImpl.class);
    /**
     * Static reference to the called flow; stays null when the call names its target only through
     * a dynamic expression.
     */
    private TaskFlowId mTaskFlowId;
    /**
     * Keyed by each mapping's value name; Builder.init wraps it, so it is non-null and read-only
     * after build.
     */
    private Map<String, ValueMapping> mInputMappings;
    private Map<String, ValueMapping> mOutputMappings;
    /**
     * True whenever a run-as-dialog element was present, even one with no children.
     */
    private boolean mRunAsDialog;
    private String mDialogReturnValue;
    /**
     * parse defaults this to EXTERNAL_WINDOW, but a Builder used directly leaves it null unless
     * dialogDisplayType is called.
     */
    private DialogDisplayType mDialogDisplayType;
    private String mRemoteAppUrl;
    private String mBeforeListenerBinding;
    private String mAfterListenerBinding;
    /**
     * Set only after a dynamic-task-flow-reference element yielded non-null text.
     */
    private boolean mIsDynamic;
    private String mDynamicTaskFlowIdEL;
    private String mInputParameterMapEL;
    /**
     * Hints in source order; references that did not resolve to a TaskFlowId are left out.
     */
    private List<TaskFlowId> mHints;
    
    /**
     * Protected so instances come from Builder.build, which fills every field through init.
     */
    protected TaskFlowCallXmlImpl(){
    }

    public TaskFlowId getTaskFlowDefinitionId(){
        return mTaskFlowId;
    }

    /**
     * Returns the map fixed at build time, keyed by value name; the add and remove methods below
     * change the DOM, not this map.
     */
    public Map<String,ValueMapping> getInputParameters(){
        return mInputMappings;
    }

    public Map<String,ValueMapping> getReturnValues(){
        return mOutputMappings;
    }

    public boolean runAsDialog(){
        return mRunAsDialog;
    }

    public String getDialogReturnValue(){
        return mDialogReturnValue;
    }
    
    public String getRemoteAppUrl(){
        return mRemoteAppUrl;
    }

    public String getBeforeListener(){
        return mBeforeListenerBinding;
    }

    public String getAfterListener(){
        return mAfterListenerBinding;
    }
    
    public boolean isDynamic() {
       return mIsDynamic;
    }
    
    public String getDynamicTaskFlowDefinitionIdExpression() {
       return mDynamicTaskFlowIdEL;
    }
    
    public String getInputParameterMapExpression() {
       return mInputParameterMapEL;
    }
    
    /**
     * Never null after build: parseHintNodes returns an empty list when there are no hints.
     */
    public List<TaskFlowId> getTaskFlowHints() {
       return mHints;
    }
    
    /**
     * This is the ActivityParsingLogic interface method for this class.
     */
    public TaskFlowCall parseMetadata(ParsingContext pc, Element node){
        // Lets an instance serve as the parsing strategy by delegating to the static parse; the
        // receiver's own state is not used.
        return TaskFlowCallXmlImpl.parse(pc, node);
    }

    /**
     * @param element the <task-flow-call> node to be parsed
     */
    public static TaskFlowCall parse(ParsingContext pc, Element element) {
        // Only direct children are scanned, so elements nested deeper, such as
        // dialog-return-value, are read through their parent below.
        NodeList kids = element.getChildNodes();
        int count = kids.getLength();
        // Rather than build a HashMap for each node type and then have to order based on
        // source order, just process these nodes in a source order manner
        List<Node> inParamNodes = new ArrayList<Node>();
        List<Node> outParamNodes = new ArrayList<Node>();
        // These defaults stand when the matching child element is absent; a repeated element
        // overwrites the earlier value, so the last one wins.
        boolean runAsDialog = false;
        String dialogReturnValue = null;
        DialogDisplayType dialogDisplayType = DialogDisplayType.EXTERNAL_WINDOW;
        String remoteAppUrl = null;
        TrainStop trainStop = null;
        String beforeListener = null;
        String afterListener = null;
        TaskFlowId taskFlowDefId=null;
        boolean isDynamic = false;
        String dynamicTaskFlowIdEL=null;
        String inputParameterMapEL=null;
        // Hints, like parameters, are collected as raw nodes and converted only after the loop has
        // confirmed a reference exists.
        List<Node> hintNodes = new ArrayList<Node>(); 
        
        // UI info comes from the call element itself and is parsed before the loop so its id
        // attribute is ready for the NO_REFNODE warning below.
        UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);
        

        for (int i = 0;  i < count; i++) {
            Node node = kids.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getNodeName();
                // This is a separate if, not the head of the else-if chain below; a
                // task-flow-reference element falls through to checks that cannot match it.
                if(name.equals("task-flow-reference")) {
                    taskFlowDefId = parseReferenceNode(pc,node);
                    // An unresolved reference, for example one with no id child, abandons the
                    // whole call: a warning is logged and parse returns null.
                    if(taskFlowDefId == null){
                        LOG.warning(
                                "PARSE_NULL_VALUE",
                                XmlUtil.addLocation(LOG,pc,
                                                    "task-flow-call",
                                                    "task-flow-reference"));    
                        return null;
                    }
                }
                // Hint nodes are only collected here; unresolvable hints are dropped later without
                // failing the call.
                if (name.equals("task-flow-hint")) {
                   hintNodes.add(node);
                } else if(name.equals("dynamic-task-flow-reference")) {
                    dynamicTaskFlowIdEL =  XmlUtil.getNullifiedAndTrimmedNodeText(node);
                    // An element present but giving null text is treated as an error, unlike
                    // input-parameter-map or remote-app-url, which may simply be null.
                    if(dynamicTaskFlowIdEL == null){
                        LOG.warning(   "PARSE_NULL_VALUE",
                                       XmlUtil.addLocation(LOG,pc, "task-flow-call",            "dynamic-task-flow-reference"));    
                        return null;
                    }   
                    // The dynamic flag is raised only after the expression is known to be
                    // non-null.
                    isDynamic = true;
                } else if(name.equals("input-parameter")) {
                    inParamNodes.add(node);
                } else if(name.equals("input-parameter-map")) {
                    inputParameterMapEL = XmlUtil.getNullifiedAndTrimmedNodeText(node);
                } else if(name.equals("return-value")) {
                    outParamNodes.add(node);
                } else if(name.equals("run-as-dialog")) {
                    // The presence of run-as-dialog alone turns dialog mode on; its return value
                    // and display type come from its own children.
                    runAsDialog = true;
                    Node dialogReturnValueNode = XmlUtil.getChildByName(node, "dialog-return-value");
                    dialogReturnValue = XmlUtil.getNullifiedAndTrimmedNodeText(dialogReturnValueNode);
                    dialogDisplayType = parseDialogDisplayType(node);
                } else if(name.equals("remote-app-url")) {
                    remoteAppUrl = XmlUtil.getNullifiedAndTrimmedNodeText(node);              
                } else if(name.equals("train-stop")) {
                    // Only the last train-stop element is kept, since each one overwrites
                    // trainStop.
                    trainStop = TrainStopXmlImpl.parse(pc, node);
                } else if(name.equals("before-listener")) {
                    beforeListener = XmlUtil.getNullifiedAndTrimmedNodeText(node);
                } else if(name.equals("after-listener") ) {
                    afterListener = XmlUtil.getNullifiedAndTrimmedNodeText(node);
                }
            }
        }
        
        // At least one reference kind must be present; when both elements appear, both values are
        // carried into the object. Example: a call with only input-parameter children logs
        // NO_REFNODE with the call's id and yields null.
        if (taskFlowDefId==null && dynamicTaskFlowIdEL==null) {
            LOG.warning("NO_REFNODE", XmlUtil.addLocation(LOG,pc,uiInfo.getIdAttribute()));
            return null;            
        }

        // now that we have all the nodes we can actually create the objects
        
        // process task flow hints nodes
        List<TaskFlowId> hints = parseHintNodes(pc, hintNodes);
        // process param list
        Map<String, ValueMapping> inputMapping = parseMappingNodes(pc, inParamNodes);
        // Both maps are keyed by value name, so two return-value elements with the same name leave
        // only the later one.
        Map<String, ValueMapping> outputMapping = parseMappingNodes(pc, outParamNodes);
        
        TaskFlowCallXmlImpl.Builder b = new TaskFlowCallXmlImpl.Builder() 
                .taskFlowId(taskFlowDefId)
                .dynamicTaskFlowIdEL(dynamicTaskFlowIdEL)
                .hints(hints)
                .inputMappings(inputMapping)
                .inputParameterMapEL(inputParameterMapEL)
                .outputMappings(outputMapping)
                .runAsDialog(runAsDialog)
                .dialogReturnValue(dialogReturnValue)
                .dialogDisplayType(dialogDisplayType)
                .remoteAppUrl(remoteAppUrl)
                .beforeListenerBinding(beforeListener)
                .afterListenerBinding(afterListener)
                .isDynamic(isDynamic);
        b.activityType("task-flow-call");
        b.trainStop(trainStop)
                .uiInfo(uiInfo)
                .parsingContext(pc);
        // The DOM element is kept only for a mutable context; the edit methods below all work on
        // the node returned by getNode().
        if (pc.isMutable()) 
            b.node(element);
        TaskFlowCallXmlImpl taskFlowCall = b.build();
        // The built object is registered as its own metadata object before it is returned.
        taskFlowCall.setMetadataObject(taskFlowCall);
        return taskFlowCall;
    }

    
    /**
     * Only an inline-popup child under display-type changes the result; a missing display-type, or
     * one with any other child, keeps EXTERNAL_WINDOW.
     */
    private static DialogDisplayType parseDialogDisplayType(Node node) {
        DialogDisplayType dialogDisplayType = DialogDisplayType.EXTERNAL_WINDOW;
        Node displayTypeNode = XmlUtil.getChildByName(node, "display-type");
        if (displayTypeNode != null) {
            Node inline = XmlUtil.getChildByName(displayTypeNode, "inline-popup");
            if (inline != null)
                dialogDisplayType = DialogDisplayType.INLINE_POPUP;
        }
        return dialogDisplayType;
    }
    
    /**
     * Shared by the task-flow-reference and task-flow-hint paths. It returns null instead of
     * throwing, so each caller decides whether the result is fatal (parse) or skippable
     * (parseHintNodes).
     */
    public static TaskFlowId parseReferenceNode(ParsingContext pc, Node refNode) {
        if(refNode == null){
            LOG.warning("NO_REFNODE", 
                        XmlUtil.addLocation(LOG,pc,""));
            return null;  
        }
        // The id child is required, while the document child is optional.
        String id = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(refNode, "id"));
        String documentName = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(refNode, "document"));
        if (id != null) {
            // Example: a reference with id "flowA" and no document child becomes a TaskFlowId
            // pairing the current parse's document name with "flowA".
            if(documentName == null) // fall back to the document being parsed when no document is given
                documentName = pc.getDocumentName();
            try {
                return new TaskFlowId(documentName, id);
            } catch (IllegalArgumentException e) {
                LOG.severe(e.getLocalizedMessage());
                return null;
            }
        }
        // No log entry on this path, so a hint missing its id disappears silently, while parse
        // logs PARSE_NULL_VALUE for a main reference.
        return null; // let the caller handle something wrong here or display a error message
    }
    
    private static List<TaskFlowId> parseHintNodes(ParsingContext pc, List<Node> nodes) {
       // An empty input returns the shared immutable empty list without allocating.
       if(nodes.isEmpty()) 
          return  Collections.emptyList();
       ArrayList<TaskFlowId> ids = new ArrayList<TaskFlowId>(nodes.size());
       for(Node node : nodes) {
           TaskFlowId id = parseReferenceNode(pc, node);
           if(id != null)
              ids.add(id);
       }
       // Shrinks the backing array after dropped hints, since capacity was sized for every node.
       ids.trimToSize();
       return ids;
    }
    
    private static Map<String, ValueMapping> parseMappingNodes(ParsingContext pc, List<Node> nodes) {
        if(nodes.isEmpty()) 
           return  Collections.emptyMap();
        // Capacity is sized so the default 0.75 load factor never forces a resize: 3 nodes give
        // (int)(3/0.75)+1 = 5, which HashMap rounds to 8, with a threshold of 6 entries.
        Map<String,ValueMapping> mappings = new HashMap<String,ValueMapping>((int)(nodes.size()/0.75f) + 1);
        for(Node node : nodes) {    
            ValueMapping mapping = ValueMappingXmlImpl.parse(pc, node);
            // Mappings that fail to parse are skipped; a repeated value name replaces the earlier
            // entry.
            if(mapping != null)
                mappings.put(mapping.getValueName(),mapping);
        }
        return mappings;        
     }

    public DialogDisplayType getDialogDisplayType() {
        return mDialogDisplayType;
    }

    /**
     * Package-private structural comparison. Single fields and the inherited state are checked
     * first, then the two mapping maps and the hint list; the collections are safe to dereference
     * because Builder.init makes them non-null.
     */
    boolean equivalent(TaskFlowCallXmlImpl other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        boolean result =
            equals(mTaskFlowId, other.mTaskFlowId) &&
            equals(mRunAsDialog, other.mRunAsDialog) &&
            equals(mIsDynamic, other.mIsDynamic) &&
            equals(mRemoteAppUrl, other.mRemoteAppUrl) &&
            equals(mInputParameterMapEL, other.mInputParameterMapEL) && 
            equals(mDynamicTaskFlowIdEL, other.mDynamicTaskFlowIdEL) && 
            equals(mDialogReturnValue, other.mDialogReturnValue) && 
            equals(mDialogDisplayType, other.mDialogDisplayType) &&
            equals(mBeforeListenerBinding, other.mBeforeListenerBinding) &&
            equals(mAfterListenerBinding, other.mAfterListenerBinding) &&
            super.equivalent(other);
        if (!result) {
            return false;
        }

        // Equal sizes plus a per-key match over this map's keys means every key was looked up on
        // both sides.
        if (mInputMappings.size() != other.mInputMappings.size()) {
            return false;
        }
        // A mismatch here only records false and breaks; the method still goes on to the size
        // check below before returning.
        for (String name : mInputMappings.keySet()) {
            ValueMappingXmlImpl input = (ValueMappingXmlImpl)mInputMappings.get(name);
            ValueMappingXmlImpl otherInput = (ValueMappingXmlImpl)other.mInputMappings.get(name);
            if (input != null) {
                if (!input.equivalent(otherInput)) {
                    result = false;
                    break;
                }
            } else {
                if (otherInput != null) {
                    result = false;
                    break;
                }
            }
        }
        if (mOutputMappings.size() != other.mOutputMappings.size()) {
            return false;
        }
        for (String name : mOutputMappings.keySet()) {
            ValueMappingXmlImpl output = 
                (ValueMappingXmlImpl)mOutputMappings.get(name);
            ValueMappingXmlImpl otherOutput = 
                (ValueMappingXmlImpl)other.mOutputMappings.get(name);
            if (output != null) {
                if (!output.equivalent(otherOutput)) {
                    result = false;
                    break;
                }
            } else {
                if (otherOutput != null) {
                    result = false;
                    break;
                }
            }
        }
        // Hints are compared by position, so the same hints in a different order count as not
        // equivalent.
        if(mHints.size() != other.mHints.size()) 
            return false;
        for(int i = 0; i < mHints.size(); i++) {
            TaskFlowId hint = mHints.get(i);
            TaskFlowId otherHint = other.mHints.get(i);
            if(!equals(hint, otherHint)) {
                result = false;
                break;
            }
        }
        return result;
    }
    
    /**
     * Like the other setters built on setNodeValue, this changes only the after-listener element
     * of the DOM node.
     */
    public boolean addAfterListener(String listener) {
        return setNodeValue("after-listener", listener);
    }
    
    public boolean addBeforeListener(String listener) {
        return setNodeValue("before-listener", listener);
    }
    
    /**
     * The steps run in order: permission check, null rejection, removal of any dynamic reference,
     * then the write. A failed removal returns false before anything new is written.
     */
    public boolean setTaskFlowDefinitionId(TaskFlowId id) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        if (id == null) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_TASKFLOW_ID");
            return false;
        }
        // If a taskflow reference is specified, the dynamic taskflow reference value,
        // if present, must be removed.
        if (!XmlUtil.removeNodeIfExists(getNode(), "dynamic-task-flow-reference")) {
            return false;
        }
        return setTaskFlowIdNode(id, "task-flow-reference");
    }

    /**
     * Mirrors setTaskFlowDefinitionId: the expression must be non-null and any static
     * task-flow-reference is removed before the dynamic one is written.
     */
    public boolean setDynamicTaskFlowDefinitionIdExpression(String expression) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        if (expression == null) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_ID_EXPRESSION_NOT_SPECIFIED");
            return false;
        }
        // A dynamic reference replaces any explicit task flow reference.
        if (!XmlUtil.removeNodeIfExists(getNode(), "task-flow-reference")) {
            return false;
        }
        return setNodeValue("dynamic-task-flow-reference", expression);
    }
    
    /**
     * A non-blank URL first removes any run-as-dialog element, since the two are kept apart. A
     * null or blank URL skips that removal and passes null to setNodeValue.
     */
    public boolean setRemoteAppUrl(String expression) {
        if (!checkModificationAllowed()) {
            return false;
        }
        String trimmed = XmlUtil.nullifyAndTrim(expression);
        if (trimmed != null) {
            if (!XmlUtil.removeNodeIfExists(getNode(), "run-as-dialog")) {
                return false;
            }
        }
        return setNodeValue("remote-app-url", trimmed);
    }

    /**
     * The existing names and the new name are resolved in a null-safe way here; duplicate and null
     * handling is left to addParameter.
     */
    public boolean addInputParameter(ValueMapping input) {
        return addParameter(mInputMappings != null ? mInputMappings.keySet() : null,
                            input != null ? input.getValueName() : null, input,
                            "input-parameter", LOG);
    }

    public boolean removeInputParameter(ValueMapping input) {
        return removeValueMapping(input, mInputMappings);
    }

    public boolean addReturnValue(ValueMapping output) {
        return addParameter(mOutputMappings != null ? mOutputMappings.keySet() : null, 
                            output != null ? output.getValueName() : null, output,
                            "return-value", LOG);    
    }
    
    public boolean removeReturnValue(ValueMapping output) {
        return removeValueMapping(output, mOutputMappings);
    }

    /**
     * Shared by removeInputParameter and removeReturnValue. It checks that the name was present at
     * parse time, then removes the DOM node carried by the argument itself.
     */
    private boolean removeValueMapping(ValueMapping mapping, 
                                       Map<String, ValueMapping> mappings) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        if (mapping == null) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_PARAMETER");
            return false;
        }
        // Only the value name is looked up; the node removed is mapping.getNode(), not the node of
        // the stored entry.
        if (!mappings.containsKey(mapping.getValueName())) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_PARAMETER_NOT_FOUND",
                                  mapping.getValueName());
            return false;
        }
        return XmlUtil.removeNode(getNode(), mapping.getNode());
    }
    
    /**
     * A null type removes only display-type under run-as-dialog and fails if there is no
     * run-as-dialog. A non-null type equal to the parsed one is logged and rejected. Otherwise
     * remote-app-url is removed, run-as-dialog is created if needed, and display-type is rebuilt
     * with one child named by type.getName().
     */
    public boolean setDialogDisplayType(DialogDisplayType type) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        Node runAsDialogNode =
                XmlUtil.getChildByName(getNode(), "run-as-dialog");
        if (type == null) {
            if (runAsDialogNode == null) {
                return false;
            }
            if (!XmlUtil.removeNodeIfExists(runAsDialogNode, "display-type")) {
                return false;
            }
            return true;
        }
        // The comparison uses the value fixed at parse time, not the current DOM, so it does not
        // reflect earlier edits through this object.
        if (type != null && type.equals(mDialogDisplayType)) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED",
                                  new Object[] { "display-type",
                                                 mDialogDisplayType.getName() });
            return false;
        }
        if (!XmlUtil.removeNodeIfExists(getNode(), "remote-app-url")) {
            return false;
        }
        if (runAsDialogNode == null) {
            runAsDialogNode = XmlUtil.createAndInsertNode(pc, getNode(), "run-as-dialog");
        }
        // Any old display-type is removed first so the element ends up with only the newly created
        // child.
        if (!XmlUtil.removeNodeIfExists(runAsDialogNode, "display-type")) {
            return false;
        }
        Node displayTypeNode = 
            XmlUtil.createAndInsertNode(pc, runAsDialogNode, "display-type");
        if (displayTypeNode != null) {
            Node node = XmlUtil.createAndInsertNode(pc, displayTypeNode, type.getName());
            if (node != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same flow as setDialogDisplayType. A blank or null value removes dialog-return-value, but
     * only when run-as-dialog exists; otherwise the call fails.
     */
    public boolean setDialogReturnValue(String returnValue) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        Node runAsDialogNode =
                XmlUtil.getChildByName(getNode(), "run-as-dialog");
        String trimmed = XmlUtil.nullifyAndTrim(returnValue);
        if (trimmed == null) {
            if (runAsDialogNode == null) {
                return false;
            }
            if (!XmlUtil.removeNodeIfExists(runAsDialogNode, "dialog-return-value")) {
                return false;
            }
            return true;
        }
        // The trimmed text is compared, so stored "#{x}" and an argument "  #{x} " count as the
        // same value and are rejected.
        if (trimmed != null && trimmed.equals(mDialogReturnValue)) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED",
                                  new Object[] { "dialog-return-value",
                                                 mDialogReturnValue });
            return false;
        }
        // Setting a dialog value removes remote-app-url, matching the rule in setRemoteAppUrl that
        // the two elements are not kept together.
        if (!XmlUtil.removeNodeIfExists(getNode(), "remote-app-url")) {
            return false;
        }
        if (runAsDialogNode == null) {
            runAsDialogNode = 
                XmlUtil.createAndInsertNode(pc, getNode(), "run-as-dialog");
        }
        if (!XmlUtil.removeNodeIfExists(runAsDialogNode, "dialog-return-value")) {
            return false;
        }
        // The new element is created with the trimmed text; a null result from creation is
        // reported as false.
        Node node = XmlUtil.createAndInsertNode(pc, runAsDialogNode, "dialog-return-value", trimmed);
        if (node != null) {
            return true;
        }
        return false;        
    }

    /**
     * Unlike the dialog setters, no modification check or conflict removal happens here;
     * everything is left to setNodeValue.
     */
    public boolean setInputParameterMap(String expression) {
        return setNodeValue("input-parameter-map", expression);        
    }

    /**
     * Collects values through chained setters before build. The maps and hint list start as empty
     * collections, so a call made without them still yields non-null collections.
     */
    protected static class Builder extends TrainStopContainerXmlImpl.Builder {

        private TaskFlowId mTaskFlowId;

        private Map<String, ValueMapping> mInputMappings =
            Collections.emptyMap();

        private Map<String, ValueMapping> mOutputMappings =
            Collections.emptyMap();

        private boolean mRunAsDialog;

        private String mDialogReturnValue;

        /**
         * Left null unless set; the EXTERNAL_WINDOW default exists only on the parse path.
         */
        private DialogDisplayType mDialogDisplayType;

        private String mRemoteAppUrl;

        private String mBeforeListenerBinding;

        private String mAfterListenerBinding;

        private boolean mIsDynamic;

        private String mDynamicTaskFlowIdEL;

        private String mInputParameterMapEL;
        
        private List<TaskFlowId> mHints = Collections.emptyList();

        public Builder() {
            super();
        }

        /**
         * Set the task flow id of the called task flow.
         * @param taskFlowId
         */
        public TaskFlowCallXmlImpl.Builder taskFlowId(TaskFlowId taskFlowId) {
            mTaskFlowId = taskFlowId;
            return this;
        }

        /**
         * Set the mapping of parameters passed into the called task flow.
         * @param inputMappings
         */
        public TaskFlowCallXmlImpl.Builder inputMappings(Map<String, ValueMapping> inputMappings) {
            mInputMappings = inputMappings;
            return this;
        }

        /**
         * Set the mapping of return values from the called task flow.
         * @param outputMappings
         */
        public TaskFlowCallXmlImpl.Builder outputMappings(Map<String, ValueMapping> outputMappings) {
            mOutputMappings = outputMappings;
            return this;
        }

        public TaskFlowCallXmlImpl.Builder runAsDialog(boolean runAsDialog) {
            mRunAsDialog = runAsDialog;
            return this;
        }

        public TaskFlowCallXmlImpl.Builder dialogReturnValue(String dialogReturnValue) {
            mDialogReturnValue = dialogReturnValue;
            return this;
        }

        public TaskFlowCallXmlImpl.Builder dialogDisplayType(DialogDisplayType dialogDisplayType) {
            mDialogDisplayType = dialogDisplayType;
            return this;
        }

        public TaskFlowCallXmlImpl.Builder remoteAppUrl(String remoteAppUrl) {
            mRemoteAppUrl = remoteAppUrl;
            return this;
        }

        /**
         * Set the binding of the listener invoked before the called task flow.
         * @param beforeListenerBinding
         */
        public TaskFlowCallXmlImpl.Builder beforeListenerBinding(String beforeListenerBinding) {
            mBeforeListenerBinding = beforeListenerBinding;
            return this;
        }

        /**
         * Set the binding of the listener invoked after the called task flow.
         * @param afterListenerBinding
         */
        public TaskFlowCallXmlImpl.Builder afterListenerBinding(String afterListenerBinding) {
            mAfterListenerBinding = afterListenerBinding;
            return this;
        }

        public TaskFlowCallXmlImpl.Builder isDynamic(boolean isDynamic) {
            mIsDynamic = isDynamic;
            return this;
        }
        
        /**
         * Set the taskflow reference expression used to determine the called 
         * task flow definition dynamically at runtime.
         * @param dynamicTaskFlowIdEL
         */
        public TaskFlowCallXmlImpl.Builder dynamicTaskFlowIdEL(String dynamicTaskFlowIdEL) {
            mDynamicTaskFlowIdEL = dynamicTaskFlowIdEL;
            return this;
        }
        
        /**
         * Set the expression for the map of input parameter values passed
         * to the called task flow.
         * @param inputParameterMapEL
         */
        public TaskFlowCallXmlImpl.Builder inputParameterMapEL(String inputParameterMapEL) {
            mInputParameterMapEL = inputParameterMapEL;
            return this;
        }
        
        public TaskFlowCallXmlImpl.Builder hints(List<TaskFlowId> hints) {
            mHints = hints;
            return this;
        }

        /**
         * Each call makes a new instance, so one Builder can produce several objects sharing the
         * same collections.
         */
        public TaskFlowCallXmlImpl build() {
            TaskFlowCallXmlImpl built = new TaskFlowCallXmlImpl();
            init(built);
            return built;
        }

        /**
         * The superclass state is set first, then every field is copied across. The maps and list
         * are wrapped as unmodifiable views, so passing null for any of them throws
         * NullPointerException here.
         */
        protected void init(TaskFlowCallXmlImpl built) {
            super.init(built);
            built.mTaskFlowId = mTaskFlowId;
            built.mInputMappings = Collections.unmodifiableMap(mInputMappings);
            built.mOutputMappings = Collections.unmodifiableMap(mOutputMappings);
            built.mRunAsDialog = mRunAsDialog;
            built.mDialogReturnValue = mDialogReturnValue;
            built.mDialogDisplayType = mDialogDisplayType;
            built.mRemoteAppUrl = mRemoteAppUrl;
            built.mBeforeListenerBinding = mBeforeListenerBinding;
            built.mAfterListenerBinding = mAfterListenerBinding;
            built.mIsDynamic = mIsDynamic;
            built.mDynamicTaskFlowIdEL = mDynamicTaskFlowIdEL;
            built.mInputParameterMapEL = mInputParameterMapEL;
            built.mHints = Collections.unmodifiableList(mHints);
        }

    }
}
