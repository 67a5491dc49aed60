package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Collection;
import java.util.logging.Level;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.AdfcNode;
import oracle.adf.controller.metadata.model.NodeHolder;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base for controller metadata nodes. Every mutator first calls checkModificationAllowed, and on
 * any rejected input it logs at SEVERE and returns false instead of throwing.
 */
public class AdfcNodeImpl extends NodeHolderImpl implements AdfcNode
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcNodeImpl.class);

  /**
   * Flag that decides if this element should perform integrity
   * validation of constraints the schema validation has not been
   * able to handle. It is set by whoever creates the node.
   */
  private boolean mPerformIntegrityValidation;
  /**
   * ParsingContext used to create this node.
   */
  private ParsingContext mParsingContext;
  
  protected AdfcNodeImpl()
  {
    super();
  }

  /**
   * The parsing context reference is shared with the source node, not duplicated.
   */
  protected AdfcNodeImpl(AdfcNodeImpl node)
  {
    super(node);
    this.mPerformIntegrityValidation = node.mPerformIntegrityValidation;
    this.mParsingContext = node.mParsingContext;
  }
  
  public ParsingContext getParsingContext()
  {
    return mParsingContext;
  }
  
  public boolean performIntegrityValidation()
  {
    return mPerformIntegrityValidation;
  }
  
  void setPerformIntegrityValidation(boolean performIntegrityValidation)
  {
    mPerformIntegrityValidation = performIntegrityValidation;
  }
  
  public boolean validate()
  {
    // No validations necessary right now.
    return true;
  }
  
  /**
   * Checks if the node can be modified. Modification is allowed if the
   * ParsingContext used to create this node was created for a mutable
   * resource, or if the holder wraps a DOM node of its own.
   * @return
   */
  protected boolean checkMutable()
  {
    // Precondition: a parsing context was set through the builder; with none, this dereference
    // fails.
    if (mParsingContext.isMutable()) { return true; }
    
    // Allow modification if the holder has its own DOM node.
    if (getNode() != null) { return true; }
    
    // Reached only for a non-mutable context and a holder without its own DOM node; the caller
    // gets false and no DOM change happens.
    XmlUtil.log(LOG, Level.SEVERE, mParsingContext, "DTRT_RESOURCE_NOT_MUTABLE");
    return false;
  }
  
  /**
   * Common logic to set the id attribute.
   * @param id
   */
  public boolean setIdAttribute(String id)
  {
    if (!checkModificationAllowed()) { return false; }
    
    id = XmlUtil.nullifyAndTrim(id);
    
    return XmlUtil.setAttributeText(getNode(), "id", id);
  }
  /**
   * Subclasses may override this method to add further modification
   * checks.
   * @return
   */
  protected boolean checkModificationAllowed()
  {
    return checkMutable();
  }
  /**
   * Generic method to set simple nodes.
   * @param nodeName
   * @param value
   * @return
   */
  protected boolean setNodeValue(String nodeName, String value)
  {
    if (!checkModificationAllowed()) { return false; }
    
    ParsingContext apc = getParsingContext();
    value = XmlUtil.nullifyAndTrim(value);
    // A null value (including one that trimmed to null) is how removal is requested from
    // setAddOrRemoveNode; see the remove branch of addOrRemoveOptionalEmptyNode.
    return XmlUtil.setAddOrRemoveNode(apc, getNode(), nodeName, value); 
  }
  /**
   * Generic method for setting element that:
   * <ul>
   *   <li>Cannot be null</li>
   *   <li>Should have a different value than the current one.</li>
   * </ul>
   * @param nodeName
   * @param oldValue
   * @param value
   * @param logger
   * @param nullMsg Message to log when the value is null.
   * @return
   */
  protected boolean setNotNullNodeValue(String nodeName, String oldValue, String value,
                                        ADFLogger logger, String nullMsg)
  {
    if (!checkModificationAllowed()) { return false; }
    
    ParsingContext apc = getParsingContext();
    value = XmlUtil.nullifyAndTrim(value);
    // The check runs after trimming, so input that nullifyAndTrim turns into null is rejected the
    // same way as a literal null.
    if (value == null)
    {      
      XmlUtil.log(logger, Level.SEVERE, apc, nullMsg);
      return false;
    }
    // The trimmed new value is compared with oldValue as given, and resetting the same value
    // counts as an error rather than a no-op.
    if (value.equals(oldValue))
    {
      XmlUtil.log(logger, Level.SEVERE, apc, "DTRT_VALUE_ALREADY_SPECIFIED",
                  new Object[] { nodeName, oldValue });
      return false;
    }
    return XmlUtil.setAddOrRemoveNode(apc, getNode(), nodeName, value); 
  }
  /**
   * Generic method to set optional empty elements.
   * @param nodeName Name of the element to set
   * @param oldValue Current value
   * @param newValue New value to set
   * @param logger Logger to use
   * @param alreadySetMsg Message to use when the element is set to the
   *                      same as it was
   * @return
   */
  protected boolean addOrRemoveOptionalEmptyNode(String nodeName, boolean oldValue,
                                                 boolean newValue, ADFLogger logger,
                                                 String alreadySetMsg)
  {
    if (!checkModificationAllowed()) { return false; }
    
    ParsingContext apc = getParsingContext();
    // Asking for the state the element already has is logged and returns false, so true always
    // means the DOM changed.
    if (oldValue == newValue)
    {
      XmlUtil.log(logger, Level.SEVERE, apc, alreadySetMsg, oldValue);
      return false;
    }
    boolean result = false;
    if (newValue)
    {
      // Add node
      if (XmlUtil.createAndInsertNode(apc, getNode(), nodeName) != null)
      {
        result = true;
      }
    }
    else
    {
      // Remove node
      result = XmlUtil.setAddOrRemoveNode(apc, getNode(), nodeName, null);
    }
    return result;
  }
  
  /**
   * Generic method to create a node with format:
   * <p><code>&lt;nodeName>&lt;name>name&lt;/name>&lt;value>value&lt;/value>&lt;/nodeName></code></p>
   * <p>Examples: <code>&lt;parameter&gt;</code>, <code>&lt;parameter-member&gt;</code></p>
   * @param pc ParsingContext to use
   * @param document
   * @param nodeName Name of the node that should be created
   * @param name Value of <code>name</code> element
   * @param value Value of <code>value</code> element
   * @return
   */
  protected static Node createNameValueNode(ParsingContext pc,
                                            Document document,
                                            String nodeName,
                                            String name,
                                            String value)
  {
    // The returned element is not inserted anywhere by this method. If either child cannot be
    // created the partial element is dropped and null is returned.
    Node node = XmlUtil.createNode(document, nodeName);
    if (node == null) { return null; }
    if (XmlUtil.createAndInsertNode(pc, node, "name", name) == null) { return null; }
    if (XmlUtil.createAndInsertNode(pc, node, "value", value) == null) { return null; }
    return node;
  }
  /**
   * Generic method to add the node of a node holder as a child of this node.
   * <p>
   * If the resource the node is bound to is not mutable, the method will fail.
   * @param nodeHolder <code>NodeHolder</code> holding the node to be added.
   * @return <code>true</code> if the node was added.
   */
  public boolean addNodeHolder(NodeHolder nodeHolder, ADFLogger logger, String nullMsg)
  {
    if (!checkModificationAllowed()) { return false; }
    
    ParsingContext apc = getParsingContext();
    if (nodeHolder == null)
    {
      XmlUtil.log(logger, Level.SEVERE, apc, nullMsg);
      return false;
    }
    // The holder's own DOM node is inserted; a null holder is reported with the caller's message.
    return XmlUtil.insertNode(apc, getNode(), nodeHolder.getNode());
  }  

  /**
   * Generic method to add parameters to a node.
   * @param paramNames Collection of current parameter names associated with
   *                   the node
   * @param paramName Name of parameter
   * @param parameter Parameter
   * @param expectedNodeName Name of the expected node
   * @param logger Logger to use
   * @return
   */
  public boolean addParameter(Collection<String> paramNames, String paramName,
                              NodeHolder parameter, String expectedNodeName, ADFLogger logger)
  {
    if (!checkModificationAllowed()) { return false; }
    
    ParsingContext apc = getParsingContext();
    if (parameter == null)
    {
      XmlUtil.log(logger, Level.SEVERE, apc, "DTRT_NULL_PARAMETER");
      return false;
    }
    // A null name collection skips the duplicate check entirely.
    if (paramNames != null && paramNames.contains(paramName))
    {
      XmlUtil.log(logger, Level.SEVERE, apc, "DTRT_PARAMETER_ALREADY_DEFINED",
                  paramName);
      return false;
    }
    Node node = parameter.getNode();
    // A parameter without a DOM node skips the element-name check and is passed on to insertNode
    // as null.
    if (node != null && !expectedNodeName.equals(node.getNodeName()))
    {
      XmlUtil.log(logger, Level.SEVERE, apc, "DTRT_NODE_NAME_NOT_EXPECTED",
                  new Object[] { node.getNodeName(), expectedNodeName });
      return false;
    }
    return XmlUtil.insertNode(apc, getNode(), node);
  }
  
  /**
   * Generic method to remove parameters from a node.
   * @param paramNames Collection of current parameter names associated with
   *                   the node
   * @param paramName Name of parameter
   * @param parameter Parameter
   * @param logger Logger to use
   * @return
   */
  public boolean removeParameter(Collection<String> paramNames, String paramName,
                                 NodeHolder parameter, ADFLogger logger)
  {
    if (!checkModificationAllowed()) { return false; }
    
    ParsingContext apc = getParsingContext();
    if (parameter == null)
    {
      XmlUtil.log(logger, Level.SEVERE, apc, "DTRT_NULL_PARAMETER");
      return false;
    }
    // A null name collection skips the existence check, so removal is attempted directly on the
    // DOM.
    if (paramNames != null && !paramNames.contains(paramName))
    {
      XmlUtil.log(logger, Level.SEVERE, apc, "DTRT_PARAMETER_NOT_FOUND", paramName);
      return false;
    }
    return XmlUtil.removeNode(getNode(), parameter.getNode());
  }
  
  /**
   * Sets a node of the format:
   * <p><code>&lt;nodeName&gt;&lt;document&gt;document&lt;/document&gt;&lt;id&gt;id&lt;/id&gt;&lt;/nodeName&gt;</code></p>
   * The method assumes that the node gets added in an order-preserving way
   * to the element.
   * @param id
   * @param refNodeName
   * @return
   */
  protected boolean setTaskFlowIdNode(TaskFlowId id, String refNodeName)
  {
    if (!checkModificationAllowed()) { return false; }
    
    ParsingContext apc = getParsingContext();
    Node parentNode = getNode();
    // Looked up before the null check because both branches need it. A null id clears the
    // reference element, and returns false when there was none to clear.
    Node refNode = XmlUtil.getChildByName(getNode(), refNodeName);
    if (id == null)
    {
      if (refNode != null)
      {
        return XmlUtil.removeNode(parentNode, refNode);
      }
      return false;
    }
    if (refNode == null)
    {
      refNode = XmlUtil.createAndInsertNode(apc, parentNode, refNodeName);
      if (refNode == null) { return false; }
    }
    String documentName = id.getDocumentName();
    // document is written before id; if it fails, id is not attempted and false is returned,
    // leaving any newly created reference element in place.
    if (!XmlUtil.setAddOrRemoveNode(apc, refNode, "document", documentName))
    {
      return false;
    }
    String taskFlowId = id.getLocalTaskFlowId();
    return XmlUtil.setAddOrRemoveNode(apc, refNode, "id", taskFlowId);
  }
  /**
   * Generic method to set one choice from a list of optional empty elements
   * (it is assumed that the parent node is optional). 
   * @param parentNodeName Name of the optional parent node
   * @param newNodeName New node to set as the child
   * @param oldNodeName Old node that should be replaced by the child node
   * @param choiceOptional Tells if the choice is optional or not.
   * @param nullMsg Message to log when the new node name is null.
   * @return
   */
  public boolean setChoiceOfEmptyElements(String parentNodeName,
                                          String newNodeName,
                                          String oldNodeName,
                                          boolean choiceOptional,
                                          String nullMsg)
  {
    if (!checkModificationAllowed()) { return false; }
    
    ParsingContext apc = getParsingContext();
    // With no new choice, an optional choice removes the whole parent element, while a required
    // choice is an error.
    if (newNodeName == null)
    {
      if (choiceOptional)
      {
        return XmlUtil.removeNodeIfExists(getNode(), parentNodeName);
      }
      // Cannot set to null.
      XmlUtil.log(LOG, Level.SEVERE, apc, nullMsg);
      return false;
    }
    else if (newNodeName.equals(oldNodeName))
    {
      XmlUtil.log(LOG, Level.SEVERE, apc, "DTRT_VALUE_ALREADY_SPECIFIED",
                  new Object[] { parentNodeName, oldNodeName });
      return false;
    }
    // When the parent already exists, the old choice is removed before the new one is added, so
    // the parent holds a single choice element. A freshly created parent has nothing to remove.
    Node parentNode = XmlUtil.getChildByName(getNode(), parentNodeName);
    if (parentNode == null)
    {
      // Create node
      parentNode = XmlUtil.createAndInsertNode(apc, getNode(), parentNodeName);
      if (parentNode == null) { return false; }
    }
    else
    {
      // Should always remove old node
      if (oldNodeName != null)
      {
        if (!XmlUtil.removeNodeIfExists(parentNode, oldNodeName))
        {
          return false;
        }
      }
    }
    // Create new node
    if (XmlUtil.createAndInsertNode(apc, parentNode, newNodeName) == null)
    {
      return false;
    }
    return true;
  }  

  /**
   * With checkContentOnly, the flag and superclass state are skipped, and parsing contexts are
   * compared by task flow id and mutability only. Otherwise two non-null contexts are not compared
   * further; only null against non-null counts as a difference.
   */
  boolean equivalent(AdfcNodeImpl other, boolean checkContentOnly)
  {
    if (this == other) { return true; }
    if (other == null) { return false; }
    
    boolean result = true;
    if (!checkContentOnly)
    {
      result = equals(mPerformIntegrityValidation, other.mPerformIntegrityValidation) &&
               super.equivalent(other);
      if (!result) { return false; }
    }
    if (mParsingContext != null)
    {
      if (checkContentOnly)
      {
        result = other.mParsingContext != null &&
                 equals(mParsingContext.getTaskFlowId(), other.mParsingContext.getTaskFlowId()) &&
                 equals(mParsingContext.isMutable(), other.mParsingContext.isMutable());
      }
    }
    else
    {
      if (other.mParsingContext != null)
      {
        result = false;
      }
    }
    return result;
  }  
  
  /**
   * Unset builder fields leave the flag false and the parsing context null.
   */
  protected static class Builder extends NodeHolderImpl.Builder
  {
    /**
     * Flag that tells if integrity validation should be performed for
     * this node.
     */
    private boolean mPerformIntegrityValidation;
    /**
     * ParsingContext
     */
    private ParsingContext mParsingContext;
    
    public Builder()
    {    
      super();
    }

    public Builder performIntegrityValidation(boolean performIntegrityValidation)
    {
      mPerformIntegrityValidation = performIntegrityValidation;
      return this;
    }
    public Builder parsingContext(ParsingContext parsingContext)
    {
      mParsingContext = parsingContext;
      return this;
    }
    
    @Override
    public AdfcNodeImpl build()
    {
      AdfcNodeImpl built = new AdfcNodeImpl();
      init(built);
      return built;
    }
    
    /**
     * Kept separate from build so subclass builders can create their own subtype and still fill
     * these fields through super.init.
     */
    protected void init(AdfcNodeImpl built)
    {
      super.init(built);
      
      built.mPerformIntegrityValidation = mPerformIntegrityValidation;
      built.mParsingContext = mParsingContext;
    } 
  }    
}
