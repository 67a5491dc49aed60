// Stand-in for Oracle Bali XML (oracle.bali.xml.dom.position.DomPosition): a position in a
// DOM tree, inside a node or before or after a node.
package oracle.bali.xml.dom.position;

import org.w3c.dom.Node;

public final class DomPosition
{
  /**
   * The kinds of positions.
   */
  public enum Kind
  {
    /** Among the children of the node. */
    INSIDE,
    /** Just before the node. */
    BEFORE,
    /** Just after the node. */
    AFTER
  }

  DomPosition(Kind kind, Node node)
  {
    mKind = kind;
    mNode = node;
  }

  public Kind getKind()
  {
    return mKind;
  }

  /**
   * Returns the node the position is relative to.
   */
  public Node getNode()
  {
    return mNode;
  }

  private final Kind mKind;
  private final Node mNode;
}
