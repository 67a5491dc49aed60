/*
 * Gives a mutable metadata resource its element factory, created from the resource's parsing
 * context, its DOM document and an integrity-validation flag.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.AdfcElementFactory;
import oracle.adf.controller.metadata.model.ParsingContext;

import org.w3c.dom.Document;

/**
 * The element factory of a mutable metadata resource.
 */
public class AdfcElementFactoryXmlImpl implements AdfcElementFactory
{
  public AdfcElementFactoryXmlImpl(ParsingContext pc, Document document,
                                   boolean performIntegrityValidation)
  {
  }
}
