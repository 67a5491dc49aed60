package oracle.adfinternal.controller.metadata.provider;

import java.util.ArrayList;
import java.util.List;

import oracle.adf.controller.metadata.provider.AdfcResourceNameProvider;

/**
 * Gives the adfc-config documents of a web application: those of the libraries on the
 * class path (/META-INF/adfc-config.xml, one per jar) and then the application's own
 * /WEB-INF/adfc-config.xml, so that the application's definitions win. Both are optional.
 */
public class ServletAdfcResourceNameProvider implements AdfcResourceNameProvider
{
  public ServletAdfcResourceNameProvider()
  {
  }

  /**
   * Returns a new mutable list ["/META-INF/adfc-config.xml", "/WEB-INF/adfc-config.xml"].
   */
  public List<String> getAdfcResourceNames()
  {
    List<String> names = new ArrayList<String>(2);
    names.add(META_INF_ADFC_CONFIG);
    names.add(WEB_INF_ADFC_CONFIG);
    return names;
  }

  private static final String META_INF_ADFC_CONFIG = "/META-INF/adfc-config.xml";
  private static final String WEB_INF_ADFC_CONFIG = "/WEB-INF/adfc-config.xml";
}
