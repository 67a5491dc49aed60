package oracle.adf.controller.config;

/**
 * Settings of the controller, each with its default value. The web application sets them in
 * /WEB-INF/adfc-settings.properties under the constant's name.
 */
public enum ControllerProperty
{
  ADF_SCOPE_HA_SUPPORT(Boolean.FALSE),
  ALLOW_UNBOUNDED_TAKFLOW_CUSTOMIZATIONS(Boolean.TRUE),
  DETECT_METADATA_CHANGES(Boolean.TRUE),
  ENABLE_GRAMMAR_VALIDATION(Boolean.FALSE),
  ENABLE_IMPLICIT_SAVEPOINTS(Boolean.FALSE),
  MAX_ROOT_VIEW_PORTS(Integer.valueOf(20)),
  ROOT_VIEW_PORT_REQUEST_LOCK_TIMEOUT(Long.valueOf(30000L)),
  SAVEPOINT_DATASOURCE(null);

  private ControllerProperty(Object defaultValue)
  {
    mDefaultValue = defaultValue;
  }

  public Object getDefaultValue()
  {
    return mDefaultValue;
  }

  private final Object mDefaultValue;
}
