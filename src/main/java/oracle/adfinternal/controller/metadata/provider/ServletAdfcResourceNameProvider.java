package oracle.adfinternal.controller.metadata.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.adf.controller.metadata.provider.AdfcResourceNameProvider;

/**
 * Gives the adfc-config documents of a web application: those of the libraries on the
 * class path (/META-INF/adfc-config.xml, one per jar) and then the application's own
 * /WEB-INF/adfc-config.xml, so that the application's definitions win. Both are optional.
 */
public class ServletAdfcResourceNameProvider implements AdfcResourceNameProvider
{
  public List<String> getAdfcResourceNames()
  {
    return new ArrayList<String>(
      Arrays.asList("/META-INF/adfc-config.xml", "/WEB-INF/adfc-config.xml"));
  }
}
