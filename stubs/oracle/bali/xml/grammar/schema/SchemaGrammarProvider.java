// Stand-in for Oracle Bali XML (oracle.bali.xml.grammar.schema.SchemaGrammarProvider): reads
// W3C XML schemas (and the schemas they include) and gives, for each declared element, the
// order of its child elements in its content model (sequences, groups and type extensions
// followed in document order).
package oracle.bali.xml.grammar.schema;

import java.io.InputStream;

import java.net.URL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaGrammarProvider
{
  /**
   * Reads a schema.
   * @throws Exception if the schema cannot be read or parsed
   */
  public void addSchema(URL schemaUrl)
    throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setIgnoringComments(true);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    Document schema;
    try (InputStream in = schemaUrl.openStream())
    {
      schema = factory.newDocumentBuilder().parse(in, schemaUrl.toExternalForm());
    }
    index(schema.getDocumentElement());
    mChildOrders.clear();
    for (Node node = schema.getDocumentElement().getFirstChild(); node != null;
         node = node.getNextSibling())
    {
      if (isSchemaElement(node) && node.getLocalName().equals("include"))
      {
        addSchema(new URL(schemaUrl, ((Element)node).getAttribute("schemaLocation")));
      }
    }
  }

  /**
   * Returns the names of the child elements of an element in content model order, or null
   * if no schema declares the element.
   */
  public synchronized List<String> getChildOrder(String elementName)
  {
    List<String> order = mChildOrders.get(elementName);
    if ((order == null) && mElements.containsKey(elementName))
    {
      List<String> names = new ArrayList<String>();
      Element declaration = mElements.get(elementName);
      String type = declaration.getAttribute("type");
      if (type.length() > 0)
      {
        collect(mTypes.get(localName(type)), names, new HashSet<Element>());
      }
      else
      {
        collect(declaration, names, new HashSet<Element>());
      }
      order = Collections.unmodifiableList(names);
      mChildOrders.put(elementName, order);
    }
    return order;
  }

  private synchronized void index(Element element)
  {
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (!isSchemaElement(node))
      {
        continue;
      }
      Element child = (Element)node;
      String kind = child.getLocalName();
      String name = child.getAttribute("name");
      if (name.length() > 0)
      {
        if (kind.equals("element") && !mElements.containsKey(name))
        {
          mElements.put(name, child);
        }
        else if (kind.equals("complexType") && !mTypes.containsKey(name))
        {
          mTypes.put(name, child);
        }
        else if (kind.equals("group") && !mGroups.containsKey(name))
        {
          mGroups.put(name, child);
        }
      }
      index(child);
    }
  }

  /**
   * Adds the child element names of a content model, without descending into the
   * content of the child elements themselves.
   */
  private void collect(Element model, List<String> names, Set<Element> visited)
  {
    if ((model == null) || !visited.add(model))
    {
      return;
    }
    for (Node node = model.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (!isSchemaElement(node))
      {
        continue;
      }
      Element child = (Element)node;
      String kind = child.getLocalName();
      if (kind.equals("element"))
      {
        String name = child.getAttribute("name");
        if (name.length() == 0)
        {
          name = localName(child.getAttribute("ref"));
        }
        if ((name.length() > 0) && !names.contains(name))
        {
          names.add(name);
        }
      }
      else if (kind.equals("group") && child.getAttribute("ref").length() > 0)
      {
        collect(mGroups.get(localName(child.getAttribute("ref"))), names, visited);
      }
      else if (kind.equals("extension") || kind.equals("restriction"))
      {
        collect(mTypes.get(localName(child.getAttribute("base"))), names, visited);
        collect(child, names, visited);
      }
      else if (!kind.equals("attribute") && !kind.equals("attributeGroup") &&
               !kind.equals("annotation"))
      {
        collect(child, names, visited);
      }
    }
  }

  private static boolean isSchemaElement(Node node)
  {
    return (node.getNodeType() == Node.ELEMENT_NODE) &&
      XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(node.getNamespaceURI());
  }

  private static String localName(String qualifiedName)
  {
    return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
  }

  private final Map<String, Element> mElements = new HashMap<String, Element>();
  private final Map<String, Element> mTypes = new HashMap<String, Element>();
  private final Map<String, Element> mGroups = new HashMap<String, Element>();
  private final Map<String, List<String>> mChildOrders = new HashMap<String, List<String>>();
}
