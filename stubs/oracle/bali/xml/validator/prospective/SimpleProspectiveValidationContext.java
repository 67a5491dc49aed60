// Stand-in for Oracle Bali XML
// (oracle.bali.xml.validator.prospective.SimpleProspectiveValidationContext): a validation
// context over one grammar.
package oracle.bali.xml.validator.prospective;

import oracle.bali.xml.grammar.resolver.GrammarResolver;

public class SimpleProspectiveValidationContext implements ProspectiveValidationContext
{
  public SimpleProspectiveValidationContext(GrammarResolver grammarResolver)
  {
    mGrammarResolver = grammarResolver;
  }

  public GrammarResolver getGrammarResolver()
  {
    return mGrammarResolver;
  }

  private final GrammarResolver mGrammarResolver;
}
