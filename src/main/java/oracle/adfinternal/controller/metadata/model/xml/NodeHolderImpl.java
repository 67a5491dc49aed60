package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.NodeHolder;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adfinternal.controller.util.diagnostic.Dumpable;
import oracle.dfw.dump.DumpWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds a DOM node together with its document, name and id. The node may be absent and is then
 * created on demand from the name.
 */
class NodeHolderImpl implements NodeHolder, Dumpable
{
  /**
   * Constructs an empty NodeHolderImpl.
   */
  protected NodeHolderImpl()
  {
    super();
    // Do no more.
  }
  
  /**
   * Constructs a NodeHolderImpl by copying another NodeHolderImpl.
   */
  protected NodeHolderImpl(NodeHolderImpl holder)
  {
    super();

    // References are copied, so both holders share the same Node and Document.
    mNode = holder.mNode;
    mDocument = holder.mDocument;
    mNodeName = holder.mNodeName;
    mId = holder.mId;
  }

  /**
   * Returns the Document in which this holder resides.
   * @return the Document.
   */
  protected Document getDocument()
  {
    return mDocument;
  }

  /**
   * Returns the Node held by this holder.  If node has not been
   * created, it is created using the name of the node.
   */
  public Node getNode()
  {
    // Creation needs both a document and a name, otherwise null is returned. The created node is
    // stored in mNode, so it is made only once per holder.
    if ((mNode == null) && (mDocument != null) && (mNodeName != null))
    {
      // Construct a ParsingContext to use when creating the node.
      String resourceName = mDocument.getDocumentURI();
      // The document URI becomes the resource name of the context used for creation.
      ParsingContext context = 
        new ParsingContext(resourceName, null, false);
      mNode = XmlUtil.createAndInsertNode(context, mDocument, mNodeName);
    }
    return mNode;
  }

  /**
   * Returns the id attribute of the node held by this holder.
   */
  public String getIdAttribute()
  {
    return mId;
  }

  /**
   * Determines whether the two objects are equivalent. Although the 
   * two objects may be instances of different classes, they are
   * considered to be equivalent if their id and node name match.
   */
  boolean equivalent(NodeHolderImpl holder)
  {
    // An object is always equivalent to itself.
    if (this == holder)
    {
      return true;
    }

    // A NULL reference is equivalent to nothing but itself.
    if (holder == null)
    {
      return false;
    }

    // Only id and node name are compared, so holders over different documents can be equivalent.
    // Two null ids match.
    return equals(mId, holder.mId) && equals(mNodeName, holder.mNodeName);
  }

  /**
   * Object equality.  The two objects are equal if both are NULL, or if
   * the first is not NULL and equals the second.
   */
  protected boolean equals(Object obj1, Object obj2)
  {
    return(obj1 == null) ? (obj2 == null) : obj1.equals(obj2);
  }

  /**
   * Writes out a representation of this NodeHolderImpl suitable for Dumpable.
   * @param dw the DumpWriter on which this instance is written
   */
  public void dump(DumpWriter dw)
  {
    dw.dumpln("Document XML: " + " (NodeHolderImpl.dump())"); 

    String xml = "Not Available\n";
    // The whole document is written, not just this holder's node.
    Document doc = getDocument();
    if (doc != null)
    {
      xml = XmlUtil.getDocumentAsXml(doc);
    }
    dw.dumpln(xml);
    dw.dumpln();
  }

  /**
   * A builder for NodeHolderImpl instances.
   */
  static class Builder
  {
    public Builder()
    {
      super();
      // Do no more.
    }

    /**
     * Sets the Node held by this holder.  This implicitly sets the
     * document according to the node passed in.
     */
    public Builder node(Node node)
    {
      mNode = node;
      if (node != null)
      {
        // A null node keeps any document set earlier. Calling document() afterwards overrides the
        // owner document.
        mDocument = node.getOwnerDocument();
      }

      return this;
    }

    /**
     * Sets the Document which contains this holder.
     */
    public Builder document(Document doc)
    {
      mDocument = doc;
      return this;
    }

    /**
     * Sets the name of the node.  This name is used when actually
     * creating the node, if necessary.
     */
    public Builder nodeName(String nodeName)
    {
      mNodeName = nodeName;
      return this;
    }

    /**
     * Sets the id of the node held by this holder.
     */
    public Builder id(String id)
    {
      mId = id;
      return this;
    }

    /**
     * Builds a simple NodeHolderImpl.
     */
    public NodeHolderImpl build()
    {
      NodeHolderImpl holder = new NodeHolderImpl();

      init(holder);

      return holder;
    }

    /**
     * Initializes a model holder with the builder information.
     */
    protected void init(NodeHolderImpl holder)
    {
      holder.mNode = mNode;
      holder.mDocument = mDocument;
      holder.mNodeName = mNodeName;

      // If we have not explicitly been given the id and we have a node,
      // extract the id from the node.
      String id = mId;
      // An explicit id always wins. Otherwise the node's id attribute is read once, here, and
      // later changes to it are not seen.
      if ((id == null) && (mNode != null))
      {
        id = XmlUtil.getAttributeText(mNode, "id");
      }

      holder.mId = id;
    }

    /** The node held by this holder. */
    private Node mNode;
    /** The Document owning this holder */
    private Document mDocument;
    /** The name of the node. */
    private String mNodeName;
    /** The id of the node held by this holder. */
    private String mId;
  }

  /** The node held by this holder. */
  private Node mNode;
  /** The Document owning this holder */
  private Document mDocument;
  /** The name of the node held by this holder. */
  private String mNodeName;
  /** The id of the node held by this holder. */
  private String mId;
}
