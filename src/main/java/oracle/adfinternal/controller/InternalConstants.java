package oracle.adfinternal.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.faces.context.ExternalContext;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Reads the controller's settings: Java system properties, and the web application's
 * settings file {@value #SETTINGS_FILE}.
 */
public final class InternalConstants
{
  public static final String SETTINGS_FILE = "/WEB-INF/adfc-settings.properties";

  private InternalConstants()
  {
  }

  public static String getSystemProperty(ControllerSystemProperty property)
  {
    return getSystemProperty(property, null);
  }

  /**
   * @return the system property, else the setting of the same name, else the default
   */
  public static String getSystemProperty(ControllerSystemProperty property, String defaultValue)
  {
    String value = System.getProperty(property.getPropertyName());
    if (value == null)
      value = getSetting(property.getPropertyName());
    return (value == null) ? defaultValue : value;
  }

  public static boolean getBoolean(ControllerSystemProperty property)
  {
    return Boolean.parseBoolean(getSystemProperty(property, "false"));
  }

  /**
   * Returns a setting of the web application's settings file. The file is read once, from
   * the first request that asks; outside a request, before that, no setting is set.
   * @return the setting, or null
   */
  public static String getSetting(String name)
  {
    Properties settings = sSettings;
    if (settings == null)
    {
      ExternalContext ec = JsfInterface.getInstance().getExternalContext();
      if (ec == null)
        return null;
      settings = new Properties();
      try (InputStream in = ec.getResourceAsStream(SETTINGS_FILE))
      {
        if (in != null)
          settings.load(in);
      }
      catch (IOException e)
      {
        LOG.warning("Cannot read " + SETTINGS_FILE, e);
      }
      sSettings = settings;
    }
    return settings.getProperty(name);
  }

  private static volatile Properties sSettings;
  private static final ADFLogger LOG = LogUtils.createADFLogger(InternalConstants.class);
}
