// Stand-in for Oracle Bali XML (oracle.bali.xml.dom.position.DomPositionFactory): creates
// DOM positions.
package oracle.bali.xml.dom.position;

import org.w3c.dom.Node;

public final class DomPositionFactory
{
  private DomPositionFactory()
  {
  }

  /**
   * Returns the position among the children of a node.
   */
  public static DomPosition inside(Node node)
  {
    return new DomPosition(DomPosition.Kind.INSIDE, node);
  }

  /**
   * Returns the position just before a node.
   */
  public static DomPosition before(Node node)
  {
    return new DomPosition(DomPosition.Kind.BEFORE, node);
  }

  /**
   * Returns the position just after a node.
   */
  public static DomPosition after(Node node)
  {
    return new DomPosition(DomPosition.Kind.AFTER, node);
  }
}
