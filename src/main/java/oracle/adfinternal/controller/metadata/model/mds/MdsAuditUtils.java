/*
 * Wraps the audit support of the current MDS session so that code in this package can ask whether
 * an audit event is enabled and can raise custom audit events. Each method looks up the session
 * again, takes the audit support registered for the "ADF" component, and passes the call on to it.
 */
package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adf.share.ADFContext;
import oracle.mds.audit.MDSSessionAuditSupport;
import oracle.mds.audit.event.MDSCustomAuditEvent;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MetadataObject;

/**
 * Utilities used for MDS audit.
 */
public final class MdsAuditUtils
{
  private MdsAuditUtils()
  {
    super();
  }
    
  private static final String AUDIT_COMPONENT_NAME = "ADF";
  protected static final String ACTIVITY_TYPE = "ADFc Activity";
  protected static final String VIEW_ACTIVITY_TYPE = "ADFc View Activity";
  protected static final String TASK_FLOW_TYPE = "ADFc Task Flow";
  protected static final String CONTROL_FLOW_CASE_TYPE = "ADFc Control Flow Case";

  
  private static MDSSessionAuditSupport getAuditSupport()
  {
    // The session comes from ADFContext.getCurrent() on every call, so these methods only work
    // where a current context holds an MDS session.
    MDSSession mds = (MDSSession) ADFContext.getCurrent().getMDSSessionAsObject();
    return mds.getAuditSupport(AUDIT_COMPONENT_NAME);
  }
  
  protected static void raiseCustomAuditEvent(String eventType, String operation, 
      String objectType, String objectName, MetadataObject mo)
  {
    MDSSessionAuditSupport auditSupp = getAuditSupport();
    MDSCustomAuditEvent auditEvent = auditSupp.createCustomAuditEvent(eventType, operation, objectType, objectName, null);
    auditSupp.raiseCustomAuditEvent(auditEvent, mo);
  }
  
  protected static boolean isAuditEnabled(String eventName, MetadataObject mo)
  {
    MDSSessionAuditSupport auditSupp = getAuditSupport();
    // The general isAuditable() check comes first, and the per-event, per-object check runs only
    // when it passes.
    if (auditSupp.isAuditable()) {
      return auditSupp.isAuditable(eventName, mo);
    }
    return false;
  }
}
