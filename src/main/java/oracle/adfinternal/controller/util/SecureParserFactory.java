package oracle.adfinternal.controller.util;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Creates XML processors that do not resolve external entities, stylesheets or DTDs.
 */
public final class SecureParserFactory
{
  private SecureParserFactory()
  {
  }

  /**
   * Returns a new identity transformer with secure processing on and no access to
   * external DTDs or stylesheets.
   * @throws TransformerConfigurationException if no such transformer can be created
   */
  public static Transformer getTransformer()
    throws TransformerConfigurationException
  {
    TransformerFactory factory = TransformerFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
    return factory.newTransformer();
  }
}
