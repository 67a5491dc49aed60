/*
 * Static helpers for save points: they read configuration switches (implicit save points, data
 * source name, version string), build default save point attributes from the top of a root view
 * port's page flow stack, look up the current user as owner, and create SavePointException objects
 * that are logged at FINEST. The methods share no state, and each one reads configuration or
 * context at the moment it is called.
 */
package oracle.adfinternal.controller.savepoint;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.security.SecurityContext;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.util.LogUtils;

public final class SavePointUtil {
    private static final ADFLogger LOG = LogUtils.createADFLogger(SavePointUtil.class);
    /**
     * Upper bound on the trimmed length of a version taken from the system property. Values of 20
     * or more characters are ignored, and the built-in default is used instead.
     */
    private static final int VERSION_LENGTH = 20;
    
    
    private SavePointUtil() {
    }
    
    /**
     * Delegates with no root cause and no message arguments.
     */
    public static SavePointException createAndLogSavePointException(ExceptionKey key) {
        return createAndLogSavePointException(key, null);
    }
    
    public static SavePointException createAndLogSavePointException(ExceptionKey key, Throwable rootCause, Object... args) {
        SavePointException spe = new SavePointException(key, rootCause, args);

        // Even though we're not rethrowing the SavePointException,
        // include the stack trace when logging at FINEST
        if (LOG.isFinest()) {
            LOG.finest(spe);
        }

        return spe;
    }
    
    /**
     * Whenever the system property is set, it decides the result, even if it parses as false. Only
     * when the property is absent is the controller configuration read, and a missing
     * configuration value leaves the result false. Example: the property "TRUE" gives true, and
     * "yes" gives false without reading the configuration.
     */
    public static boolean areImplicitSavePointsEnabled() {
        boolean result = false;
        String systemProperty =
            InternalConstants.getSystemProperty(ControllerSystemProperty.ENABLE_IMPLICIT_SAVE_POINTS);
        if (systemProperty != null) {
            result = Boolean.parseBoolean(systemProperty);
        } else {
            Boolean enableImplicitSavePoints =
                (Boolean)ControllerConfig.getProperty(ControllerProperty.ENABLE_IMPLICIT_SAVEPOINTS);
            if (enableImplicitSavePoints != null) {
                result = enableImplicitSavePoints.booleanValue();
            }
        }
        return result;
    }
    
    public static String getDataSourceName() {
        return (String)ControllerConfig.getProperty(ControllerProperty.SAVEPOINT_DATASOURCE);
    }
    
    public static String getCurrentVersion() {
        String version;
        String systemProperty =
            InternalConstants.getSystemProperty(ControllerSystemProperty.SAVE_POINT_VERSION);
        // Example: a property of " 1.0 " trims to "1.0", which has length 3 and is returned. A
        // 25-character value fails the length test and falls back to the built-in default.
        if (systemProperty != null && systemProperty.trim().length() < VERSION_LENGTH) {
            version = systemProperty.trim();
        } else {
            version = "12.2.1.2.0";
        }

        return version;
    }
    
    public static boolean isCurrentVersion(String version) {
        String currentVersion = getCurrentVersion();
        // Exact, case-sensitive comparison. A null argument gives false, because getCurrentVersion
        // never returns null.
        return currentVersion.equals(version);
    }
    
    public static boolean isDataSourceAvailable() {
        String dsName = getDataSourceName();
        boolean result = false;
        // A name made only of whitespace counts as unavailable.
        if (dsName != null && dsName.trim().length() > 0) {
            result = true;
        }
        return result;
    }
    
    public static SavePointAttributes createDefaultSavepointAttributes(RootViewPortContextImpl root) {
        // Only the top entry of the stack is used.
        PageFlowStackEntry entry = root.getPageFlowStack().peek();
        // An ADF page flow entry gets the shared empty attributes. Any other entry gets the task
        // flow id string and the description of its definition, looked up through the metadata
        // service.
        if (!entry.isAdfPageFlow()) {
            TaskFlowId taskFlowId = entry.getTaskFlowDefinitionId();
            MetadataService metadataService = MetadataService.getInstance();
            TaskFlowDefinition taskFlowDefinition = metadataService.getTaskFlowDefinition(taskFlowId);
            return new SavePointAttributes(
                taskFlowId.toString(), taskFlowDefinition.getDescription(), null);
        } else {
            return SavePointAttributes.EMPTY_SAVEPOINT_ATTRIBUTES;
        }
    }
    
    public static String getOwner() {
        SecurityContext secCtx = ADFContext.findCurrent().getSecurityContext();
        // Without a security context there is no owner, so null is returned.
        if (secCtx == null) {
            return null;
        } else {
            return secCtx.getUserName();
        }
    }
}
