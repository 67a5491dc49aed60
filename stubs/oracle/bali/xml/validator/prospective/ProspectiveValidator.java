// Stand-in for Oracle Bali XML (oracle.bali.xml.validator.prospective.ProspectiveValidator):
// inserts a node at a position. Inside a node, the new node goes before the first child
// that the grammar orders after it, or last if the grammar does not tell; before and after
// a node it goes exactly there. The content is not otherwise validated.
package oracle.bali.xml.validator.prospective;

import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class ProspectiveValidator
{
  private ProspectiveValidator()
  {
  }

  /**
   * Inserts a node at a position.
   * @param context the grammar
   * @param node the node to insert (imported if it belongs to another document)
   * @param position where to insert it
   * @return the inserted node
   * @throws org.w3c.dom.DOMException if the DOM refuses the insertion
   */
  public static Node insertNodeAtValidPosition(ProspectiveValidationContext context, Node node,
                                               DomPosition position)
  {
    Node reference = position.getNode();
    Document document = (reference.getNodeType() == Node.DOCUMENT_NODE) ?
      (Document)reference : reference.getOwnerDocument();
    if (node.getOwnerDocument() != document)
    {
      node = document.importNode(node, true);
    }

    switch (position.getKind())
    {
      case INSIDE:
        reference.insertBefore(node, findFollowingChild(context, reference, node));
        break;
      case BEFORE:
        reference.getParentNode().insertBefore(node, reference);
        break;
      default:
        reference.getParentNode().insertBefore(node, reference.getNextSibling());
        break;
    }
    return node;
  }

  /**
   * Returns the first child element of a parent that the grammar orders after a new node,
   * or null.
   */
  private static Node findFollowingChild(ProspectiveValidationContext context, Node parent,
                                         Node node)
  {
    if ((context == null) || (node.getNodeType() != Node.ELEMENT_NODE))
    {
      return null;
    }
    List<String> order = context.getGrammarResolver().getChildOrder(localName(parent));
    int index = (order != null) ? order.indexOf(localName(node)) : -1;
    if (index < 0)
    {
      return null;
    }
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if ((child.getNodeType() == Node.ELEMENT_NODE) &&
          (order.indexOf(localName(child)) > index))
      {
        return child;
      }
    }
    return null;
  }

  private static String localName(Node node)
  {
    String name = node.getLocalName();
    if (name == null)
    {
      name = node.getNodeName();
      name = name.substring(name.indexOf(':') + 1);
    }
    return name;
  }
}
