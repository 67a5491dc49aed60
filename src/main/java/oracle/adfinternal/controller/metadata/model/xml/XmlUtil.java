package oracle.adfinternal.controller.metadata.model.xml;

import java.io.StringWriter;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ParsingException;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.SecureParserFactory;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;
import oracle.bali.xml.validator.prospective.ProspectiveValidationContext;
import oracle.bali.xml.validator.prospective.ProspectiveValidator;
import oracle.bali.xml.validator.prospective.SimpleProspectiveValidationContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides static support methods for use by other classes in the ADFc model layer.
 * XmlUtil centralizes most of the direct DOM access to make dealing with it simpler for the callers.
 *
 *
 */
// Note for callers:  in most methods here we don't complain about having null arguments.
public final class XmlUtil {
  // Convenience mappings
  private static final ADFLogger LOG = LogUtils.createADFLogger(XmlUtil.class);
  // Location of the main ADFc schema for use during node insertion (DTRT)
  private static final String ADFC_XSD = "/oracle/adf/controller/adfc-config_1_0.xsd";
  // Location of the ADFc mobile schema for use during node insertion (DTRT)
  private static final String ADFC_MOBILE_XSD = "/oracle/adf/controller/adfc-mobile-config.xsd";

  /**
   * Lazily built on first non-mobile insert and then reused. If creation returns null, the field
   * stays null, so every later call tries to load the schema again.
   */
  @CodeSharingSafe("MutableStaticField")
  private static ProspectiveValidationContext sValidatorContext = null;
  /**
   * Same lazy caching as sValidatorContext, but built from the mobile schema. Which of the two a
   * call uses depends only on ParsingContext.isMobile().
   */
  @CodeSharingSafe("MutableStaticField")
  private static ProspectiveValidationContext sValidatorContextForMobile = null;

  /**
   * Only static helpers live here, so instances are never created.
   */
  private XmlUtil() {
    super();
  }

  /*
   * These methods use an extra set of prefix parameters to assist with the
   * inserting of file/location/taskflowId information in the log messages.
   */

  /**
   * Logs the message at the specified level if the logger is at that level, or one of more verbose.
   *
   * @param logger
   * @param level
   * @param pc
   * @param msg
   */
  public static void log(ADFLogger logger, Level level, ParsingContext pc, String msg) {
    // The prefix and the message are written as two separate log records. Both go through the
    // logger's own level check.
    logger.log(level, prefixMessage(pc, logger));
    logger.log(level, msg);
  }

  /**
   * Logs the parameterized message at the specified level if the logger is at that level, or one of
   * more verbose.
   *
   * @param logger
   * @param level
   * @param pc
   * @param msg
   * @param param
   */
  public static void log(ADFLogger logger, Level level, ParsingContext pc, String msg,
                         Object param) {
    logger.log(level, prefixMessage(pc, logger));
    logger.log(level, msg, param);
  }

  /**
   * Logs the parameterized message at the specified level if the logger is at that level, or one of
   * more verbose.
   *
   *
   * @param logger
   * @param level
   * @param pc
   * @param msg
   * @param params
   */
  public static void log(ADFLogger logger, Level level, ParsingContext pc, String msg,
                         Object[] params) {
    logger.log(level, prefixMessage(pc, logger));
    logger.log(level, msg, params);
  }

  /**
   * Returns params as an array with the location as the first entry. This allow the inserting of
   * the location a file, taskflow or other location into the message without having to copy all
   * the original message arguments into a new array explicitly.
   *
   *
   * @param logger
   * @param pc
   * @param params
   * @return a String array
   */
  public static String[] addLocation(ADFLogger logger, ParsingContext pc, String... params) {
    // The location always comes first, followed by the params in order. For example, params
    // {"a","b"} gives {location, "a", "b"}.
    String[] msgParams = new String[params.length + 1];
    msgParams[0] = getLocation(logger, pc);
    int i = 1;
    for (String param : params) {
      msgParams[i++] = param;
    }
    return msgParams;
  }

  /**
   * Returns the document, file and taskflow information. The document location is only
   * provided if the log level is FINE.
   *
   *
   * @param logger
   * @param pc
   * @return
   */
  public static String getLocation(ADFLogger logger, ParsingContext pc) {
    // At FINE, the parsing location is used. Otherwise the document name is used, but only when
    // there is no task flow id. With an id present below FINE, the result is just ":" plus the
    // local id, such as ":flow1". It is the empty string at FINE when both the location and the id
    // are null.
    StringBuilder sb = new StringBuilder();
    TaskFlowId id = pc.getTaskFlowId();
    if (logger.isFine()) {
      // Use the location information only if logging is fine:
      String location = pc.getLocation();
      if (location != null) {
        sb.append(location);
      }
    } else if (id == null) {
      // If there is no taskflow context but there is a document context
      // use the document name
      sb.append(pc.getDocumentName());
    }
    // If the ID is present, append it to the source information
    if (id != null) {
      sb.append(":");
      sb.append(id.getLocalTaskFlowId());
    }
    return sb.toString();
  }

  private static String prefixMessage(ParsingContext pc, ADFLogger logger) {
    StringBuilder sb = new StringBuilder("ADFc: "); // NOT NLS the ADFc components tag is well known
    TaskFlowId id = pc.getTaskFlowId();
    if (logger.isFine()) {
      // Use the location information only if logging is fine:
      String location = pc.getLocation();
      if (location != null) {
        sb.append(location);
        sb.append(": "); // NOT NLS Separator
      }
    }
    // If the ID is not present, use the document name
    if (id == null) {
      sb.append(pc.getDocumentName());
      sb.append(": "); // NOT NLS Separator
    } else {
      sb.append(id);
      sb.append(": "); // NOT NLS Separator
    }
    return sb.toString();
  }

  // ------------------------------------------------------------------------------------------
  //  XML DOM utility methods
  // ------------------------------------------------------------------------------------------

  /**
   * Returns the first child of the provided parent node that has the specified name. Namespace
   * information is not considered.
   * <p>
   * If no child of the specified name is found then null is returned.
   *
   * @param node The parent node to search within
   * @param name The name of the node sought
   * @return The first matching child node, or null if none matches
   */
  public static Node getChildByName(Node node, String name) {
    // getNodeName returns the qualified name, so a prefixed element such as "p:view" does not
    // match "view".
    if (name == null || node == null) {
      return null;
    }

    Node result = null;
    NodeList children = node.getChildNodes();
    int count = children.getLength();
    for (int i = 0; i < count; i++) {
      Node child = children.item(i);
      if (name.equals(child.getNodeName())) {
        result = child;
        break;
      }
    }
    return result;
  }

  /**
   * Returns a list of all children on the provided parent node that have the specified name.
   * Namespace information is not considered.
   * <p>
   * If no child of the specified name is found then an empty list is returned.
   *
   * @param node The parent node to search within
   * @param name The name of the node sought
   * @return A list containing all matching children nodes
   */
  public static List<Node> getChildrenByName(Node node, String name) {
    // A new, modifiable list is returned even for null arguments, so callers may add to it.
    List<Node> result = new LinkedList<Node>();
    if (name == null || node == null) {
      return result;
    }
    NodeList children = node.getChildNodes();
    int count = children.getLength();
    if (count == 0) {
      return result;
    }
    for (int i = 0; i < count; i++) {
      Node child = children.item(i);
      if (name.equals(child.getNodeName())) {
        result.add(child);
      }
    }
    return result;
  }

  /**
   * Returns the string value of the provided attribute name on the supplied node. If the node
   * cannot be found or does not contain the named attribute then null is returned. If an empty
   * string value is present for the corresponding attribute then the empty string is returned.
   * <p>
   * Attribute searches disregard namespace information for the attribute and match on attribute
   * names only.
   *
   * @param node The node to search
   * @param attrName The attribute which holds the value
   * @return The value found or null
   */
  public static String getAttributeText(Node node, String attrName) {
    if (node != null) {
      NamedNodeMap attributes = node.getAttributes();
      if (attributes != null && attrName != null) {
        Node attr = attributes.getNamedItem(attrName);
        if (attr != null) {
          return attr.getNodeValue();
        }
      }
    }
    return null;
  }

  /**
   * Sets the value of the provided attribute name on the supplied node. If an attribute does not
   * exist, one is created and assigned the specified value. When creating attributes, namespace
   * information is disregarded.
   *
   * @param node the node to modify
   * @param attrName the attribute on which to set the value
   * @param value the text value of the attribute that is set
   * @return true if the attribute was set, false otherwise
   */
  public static boolean setAttributeText(Node node, String attrName, String value) {
    // node must be non-null and owned by a document. A Document node itself has no owner document.
    // createAttribute throws on an illegal name, and setNamedItem replaces any existing attribute
    // with the same name.
    Node attr = node.getOwnerDocument().createAttribute(attrName);
    if (attr != null) {
      attr.setNodeValue(value);
      // getAttributes is null for non-element nodes, so node should be an Element.
      NamedNodeMap attributes = node.getAttributes();
      // NamedNodeMap is modified in place
      attributes.setNamedItem(attr);
      return true;
    }
    return false;
  }

  /**
   * Returns a list of all Elements the provided parent node's child list.  If the node
   * does not have children then an empty list is returned.
   *
   *
   * @param node The node to search
   * @return The child elements
   */
  public static List<Element> getChildElements(Node node) {
    // Unlike most methods here, a null node is not accepted.
    List<Element> result = new LinkedList<Element>();
    NodeList children = node.getChildNodes();
    int count = children.getLength();
    for (int i = 0; i < count; i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        result.add((Element)child);
      }
    }
    return result;
  }

  /**
   * Whitespace trimmer: trims any whitespace from the <b>front and back</b> of the supplied text
   * and returns null if only empty space remains.
   *
   *
   * @param value
   */
  public static String nullifyAndTrim(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    if (trimmed.length() > 0) {
      return trimmed;
    }
    return null;
  }



  ////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Model (not just XML) helper methods
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * Replaces the supplied child node from the provided parent in the DOM tree and subsequently
   * returns true if the replace worked.
   *
   *
   * @param parent
   * @param oldNode
   * @param newNode
   * @return True if the node was replaced. False otherwise.
   */
  public static boolean replaceNode(Node parent, Node oldNode, Node newNode) {
    if (parent == null || oldNode == null || newNode == null) {
      return false;
    }
    // replaceChild returns the removed node, or throws a DOMException when oldNode is not a child
    // of parent.
    if (parent.replaceChild(newNode, oldNode) != null) {
      return true;
    }
    return false;
  }


  /**
   * This simple method will return the value of the first immediate child text node found inside
   * node.  Note that this will not properly handle the "nodes and text in the same enclosing
   * tag" use case.  
   *
   * @return the text value of the specified element
   */
  public static String getNullifiedAndTrimmedNodeText(Node node) {
    if(node == null) {
      return null;
    }

    String result = null;

    NodeList children = node.getChildNodes();
    int count = children.getLength();
    for(int i = 0; i < count; i++) {
      Node child = children.item(i);
      // Only the first direct text child is read, and CDATA sections are not TEXT_NODE. In "<a>
      // <b/>text</a>", the whitespace before <b> is found first and trims to null, so "text" is
      // never returned.
      if(child.getNodeType() == Node.TEXT_NODE) {
        result = child.getNodeValue();
        break;
      }
    }

    return nullifyAndTrim(result);
  }


  /**
   * See {@link #insertNode(ParsingContext, Node, Node) }.  This version of the method just
   * creates the node itself, sets (optionally) the value, and then inserts it.
   */
  public static boolean insertNode(ParsingContext pc, Node parent, String nodeName, String value) {
    if(parent == null || nodeName == null) {
      return false;
    }

    Node newNode = createNode(parent.getOwnerDocument(), nodeName);
    if(newNode != null) {
      if(value != null) {
        newNode.setTextContent(value);
      }
    }
    else {
      return false;
    }

    DomPosition inside = DomPositionFactory.inside(parent);
    return insertNode(pc, parent, newNode, inside);
  }


  /**
   * Insert newNode as a {@link DomPositionFactory#inside} child of parentNode. 
   * See {@link #insertNode(ParsingContext, Node, Node, DomPosition) }.
   *
   *
   * @param pc
   * @param parentNode
   * @param newNode
   * @return
   */
  public static boolean insertNode(ParsingContext pc, Node parentNode, Node newNode) {
    if(parentNode == null || newNode == null) {
      return false;
    }

    DomPosition inside = DomPositionFactory.inside(parentNode);
    return insertNode(pc, parentNode, newNode, inside);
  }
  
    /**
   * This is the most complicated of the insert methods. ADFc uses this method to handle
   * DTRT (Do The Right Thing) insertion of new nodes during model refactoring. The method
   * arguments are the model traversal ParsingContext, the newNode to insert, the null-checked parent
   * Node,  and the desired DomPosition.<br/>
   *
   * The actual insertion is delegated to the {@code prospective ProspectiveValidator} class in Bali.
   *
   * @return
   */
  public static boolean insertNode(ParsingContext pc, Node parent, Node node, DomPosition dp) {
    if (parent == null || node == null || dp == null) {
      return false;
    }

    // This can be null when the schema resource was not found.
    ProspectiveValidationContext pvc = getProspectiveValidatorContext(pc);
    if (pvc == null) {
      log(LOG, Level.FINE, pc, "ADFc: ProspectiveValidationContext could not be created."); // NOT NLS
      return false;
    }

    Node newNode = null;
    try {
      // The validator decides the final position using the schema grammar, so the node may not end
      // up exactly at dp. A null result means it was not inserted.
      newNode = ProspectiveValidator.insertNodeAtValidPosition(pvc, node, dp);

      if (newNode == null) {
        return false;
      }
    } catch (Exception ex) {
      String message = ex.getMessage();
      log(LOG, Level.FINE, pc, "ADFc: Exception encountered when inserting the node: " + message); // NOT NLS
      return false;
    }

    return true;
  }

  
  /**
   * Removes a node from the parentNode, then returns true if there was a valid parent.
   *
   *
   * @param parent
   * @param node
   * @return true if the node was removed. False otherwise.
   */
  public static boolean removeNode(Node parent, Node node) {
    if(parent == null || node == null) {
      return false;
    }

    Node parentNode = node.getParentNode();
    // Removal happens only when parent is the node's current parent. This keeps removeChild from
    // throwing for a node that belongs elsewhere.
    if(parentNode != null && parentNode.equals(parent)) {
      if(parent.removeChild(node) != null) {
        return true;
      }
    }
    return false;
  }


  /**
   * This variant talks the node in question by name rather than instance. If there are multiple
   * matching nodes with that name, only the first will be removed.
   *
   * @param parent
   * @param nodeName
   * @return true if the node could be removed. False otherwise.
   */
  public static boolean removeNode(Node parent, String nodeName) {
    if(parent == null || nodeName == null) {
      return false;
    }

    Node node = getChildByName(parent, nodeName);
    return removeNode(parent, node);
  }


  /**
   * If a child node called nodeName exists on the parent, then
   * remove the child node. 
   *
   * @param parent
   * @param nodeName
   * @return true if the node was removed 
   *              or there was no node to remove. False otherwise.
   */
  public static boolean removeNodeIfExists(Node parent, String nodeName) {
    if(parent == null || nodeName == null) {
      return false;
    }

    Node node = getChildByName(parent, nodeName);
    if(node != null) {
      return removeNode (parent, node);
    }

    // A missing child is reported as success, so callers can use this to ensure absence without
    // checking first.
    return true;
  }

 
  /**
   * This method works much like setNodeText, except that extra headroom has been provided in order
   * to handle the insert-or-remove node cases. Passing in a value of null will result in a
   * remove. Passing in any other value will result in a replace or insert. If the new value
   * equals the existing one, an error message is logged.
   *
   *
   * @param pc
   * @param parent
   * @param nodeName
   * @param value The value to be set. Passing in null results in a removal attempt. Use the empty string
   *        for case where a node of the specified name that has no content is desired.
   * @return true if the node was inserted/removed. False otherwise.
   */
  public static boolean setAddOrRemoveNode(ParsingContext pc, Node parent, String nodeName,
                                           String value) {
    if(parent == null || nodeName == null) {
      return false;
    }

    NodeList kids = parent.getChildNodes();
    // Only the first element child with exactly this node name is acted on, because every branch
    // inside the loop returns. Text nodes and other node types are skipped.
    for (int i = 0, count = kids.getLength(); i < count; i++) {

      Node kid = kids.item(i);
      if (kid.getNodeType() != Node.ELEMENT_NODE || !kid.getNodeName().equals(nodeName)) {
        continue;
      }

      // First we could handle the removal case
      if (value == null) {
        if (removeNode(parent, kid)) {
          return true;
        } else {
          return false;
        }
      }

      // Else, we could check for a case where the old and new values are the same, and then
      //  return a message and false
      // We then go with the replacement because the tag exists, but we can't guarantee the value ahead of time
      String oldValue = kid.getTextContent();
      // The comparison uses the untrimmed new value, but the stored value is trimmed. For example,
      // value " x " against an existing "x" is not equal, so it is rewritten as "x" and true is
      // returned.
      if (value.equals(oldValue)) {
        // The message is passed as a key with the node name and old value as parameters. It is
        // logged at SEVERE even though the document is left unchanged.
        log(LOG, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED", new Object[]{nodeName, oldValue});
        return false;
      } else {
        kid.setTextContent(value.trim());
        return true;
      }
    }

    // There is no node to remove
    if (value == null) {
      return false;
    }

    // Else, the case for insertion has been reached, we handle that here
    return insertNode (pc, parent, nodeName, value);
  }


  
  /**
   * Creates a node of the specified type in the ADFc namespace, using the document reference.
   *
   *
   * @param document
   * @param nodeName
   * @return The generated Node
   */
  public static Node createNode(Document document, String nodeName) {
    if (document == null || nodeName == null) {
      return null;
    }

    // Elements are created in the ADFc namespace. This URI must stay identical to the one in
    // createAndInsertNode so that both paths create matching elements.
    return document.createElementNS("http://xmlns.oracle.com/adf/controller", nodeName);
  }


  /**
   * This method does what createNode does but takes things an additional step further by
   * calling insertNode too. It will create a node with the specified name, and then insert it. 
   *
   * @param pc
   * @param parent
   * @param nodeName
   * @return
   */
  public static Node createAndInsertNode(ParsingContext pc, Node parent, String nodeName) {
    return createAndInsertNode(pc, parent, nodeName, null, false);
  }

  /**
   * See createAndInsertNode(pc, parent, nodeName). This variant does everything
   * described in that method but also allows for the setting of the nodeValue
   * before the insert call.
   * 
   * @param pc
   * @param parent
   * @param nodeName
   * @param value The node's text content. Null means nothing is created or inserted.
   * @return
   */
  public static Node createAndInsertNode(ParsingContext pc, 
                                         Node parent, 
                                         String nodeName, 
                                         String value) {
    
    // This public variant requires a non-null value, while the three-argument variant passes false
    // so that an empty element can be created.
    return createAndInsertNode(pc, parent, nodeName, value, true);
  }

  private static Node createAndInsertNode(ParsingContext pc, 
                                          Node parent, 
                                          String nodeName, 
                                          String value,
                                          boolean valueRequired) {
    
    // A null value is rejected only when valueRequired is true. Otherwise the element is inserted
    // without text content.
    if (parent == null || nodeName == null || 
        (valueRequired && value == null)) {
      return null;
    }
    Document document = parent.getOwnerDocument();
    if (document == null) {
      return null;
    }
    Node childNode = document.createElementNS("http://xmlns.oracle.com/adf/controller", nodeName);
    if (value != null) {
      childNode.setTextContent(value);
    }
    // When insertion fails, the created element is left detached and null is returned.
    if(XmlUtil.insertNode(pc, parent, childNode)){
      return childNode;
    }
    return null;
  }

  public static ParsingException createAndLogParsingException(ParsingContext pc,
                                                              ExceptionKey key,
                                                              Throwable rootCause,
                                                              Object... args) {
    ParsingException pex = new ParsingException(key, rootCause, args);

    // The exception is logged only at FINEST. It is always returned, and the caller decides
    // whether to throw it.
    if (LOG.isFinest()) {
      log(LOG, Level.FINEST, pc, pex.getLocalizedMessage(), pex);
    }

    return pex;
  }

  /**
   * Returns a String containing an XML image of the supplied XML Document.
   *
   *
   * @param doc The XML document to be output
   * @return An XML image of the specified XML Document
   */
  public static String getDocumentAsXml(Document doc) {
    return getNodeAsXml(doc);
  }

  /**
   * Returns a String containing an XML image of the supplied XML Node. The node can be a
   * Document or an individual node.
   *
   *
   * @param node The document node to be output
   * @return An XML image of the specified node
   */
  public static String getNodeAsXml(Node node) {
    try {
      Transformer transformer = SecureParserFactory.getTransformer();      
      // The output keeps the XML declaration and is indented. The encoding property affects only
      // the declaration, because the result is written to a StringWriter.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no"); // NOT NLS
      transformer.setOutputProperty(OutputKeys.METHOD, "xml"); // NOT NLS
      transformer.setOutputProperty(OutputKeys.INDENT, "yes"); // NOT NLS
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); // NOT NLS

      StreamResult result = new StreamResult(new StringWriter());
      DOMSource source = new DOMSource(node);
      transformer.transform(source, result);
      // Any failure during setup or transform returns null after a FINE log, so callers must
      // handle null.
      return result.getWriter().toString();
    } catch (Exception ex) {
      LOG.fine("ADFc: Could not transform node " + node.getNodeName() + " to XML: " + ex); // NOT NLS
      return null;
    }
  }

  /**
   * Picks the cached validation context for the schema that matches the document kind. Returns
   * null when the schema could not be loaded, and insertNode then reports false.
   */
  private static ProspectiveValidationContext getProspectiveValidatorContext(ParsingContext pc) {
    boolean isMobile = pc.isMobile();
    if (!isMobile) {
      if (sValidatorContext == null) {
        sValidatorContext = createProspectiveValidatorContext(ADFC_XSD);
      }
      return sValidatorContext;

    }
    if (sValidatorContextForMobile == null) {
      sValidatorContextForMobile = createProspectiveValidatorContext(ADFC_MOBILE_XSD);
    }
    
    return sValidatorContextForMobile;
  }

  /**
   * Returns null when the schema resource cannot be found or any exception is thrown. Callers must
   * treat null as "prospective insertion unavailable".
   */
  private static ProspectiveValidationContext createProspectiveValidatorContext(String xsdLocation) {
    try {

      SchemaGrammarProvider sgp = new SchemaGrammarProvider();

      // Try to find the resource through the thread context class loader.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      URL schemaUrl = loader.getResource(xsdLocation);
      
      // ClassLoader.getResource expects names without a leading '/'. The constants carry one, so
      // this retry with the slash removed is the lookup that standard loaders resolve.
      if (schemaUrl == null) {
        // Try again without the leading '/'
        schemaUrl = loader.getResource(xsdLocation.substring(1));
      }
      if (schemaUrl != null) { // Add the schema URL to the provider
        sgp.addSchema(schemaUrl);
        GrammarResolver gr = new GrammarResolver(sgp);
        return new SimpleProspectiveValidationContext(gr);
      } else {
        // Not critical - logged only
        LOG.fine("ADFc: Could not find schema URL " + xsdLocation); // NOT NLS
      }
    } catch (Exception ex) {
      LOG.severe(ex);
    }
    return null;
  }
  
}
