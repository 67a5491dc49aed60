package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;

import org.w3c.dom.Element;

/**
 * Parses the element of one activity type into its type-specific metadata.
 */
public interface ActivityParsingLogic
{
  /**
   * Parses an activity element.
   * @param pc the parsing context
   * @param element the activity element
   * @return the metadata object of the activity, or null if the element is not valid
   */
  public Object parseMetadata(ParsingContext pc, Element element);
}
