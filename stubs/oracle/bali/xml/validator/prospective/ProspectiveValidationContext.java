// Stand-in for Oracle Bali XML
// (oracle.bali.xml.validator.prospective.ProspectiveValidationContext): the grammar that
// guides insertions.
package oracle.bali.xml.validator.prospective;

import oracle.bali.xml.grammar.resolver.GrammarResolver;

public interface ProspectiveValidationContext
{
  /**
   * Returns the grammar of the documents edited.
   */
  public GrammarResolver getGrammarResolver();
}
