// Stand-in for Oracle Bali XML (oracle.bali.xml.grammar.resolver.GrammarResolver): answers
// grammar questions from the schemas of a provider.
package oracle.bali.xml.grammar.resolver;

import java.util.List;

import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;

public class GrammarResolver
{
  public GrammarResolver(SchemaGrammarProvider provider)
  {
    mProvider = provider;
  }

  /**
   * Returns the names of the child elements of an element in the order its content
   * model gives them, or null if the grammar does not know the element.
   */
  public List<String> getChildOrder(String elementName)
  {
    return mProvider.getChildOrder(elementName);
  }

  private final SchemaGrammarProvider mProvider;
}
