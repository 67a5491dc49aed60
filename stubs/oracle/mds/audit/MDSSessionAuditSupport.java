// Stand-in for Oracle MDS (oracle.mds.audit.MDSSessionAuditSupport): the audit support of
// an MDS session. This stand-in has no audit framework, so nothing is auditable.
package oracle.mds.audit;

import java.util.Map;

import oracle.mds.audit.event.MDSCustomAuditEvent;
import oracle.mds.core.MetadataObject;

public final class MDSSessionAuditSupport
{
  /**
   * Tells whether auditing is on; it is off in this stand-in.
   */
  public boolean isAuditable()
  {
    return false;
  }

  /**
   * Tells whether an event on a metadata object is audited; never in this stand-in.
   */
  public boolean isAuditable(String eventName, MetadataObject mo)
  {
    return false;
  }

  public MDSCustomAuditEvent createCustomAuditEvent(String eventType, String operation,
                                                    String objectType, String objectName,
                                                    Map<String, Object> attributes)
  {
    return new MDSCustomAuditEvent();
  }

  /**
   * Raises an audit event; with auditing off there is nowhere to send it.
   */
  public void raiseCustomAuditEvent(MDSCustomAuditEvent event, MetadataObject mo)
  {
  }
}
