// Stand-in for Oracle MDS (oracle.mds.audit.event.MDSCustomAuditEvent): an audit event
// raised by an MDS client.
package oracle.mds.audit.event;

public final class MDSCustomAuditEvent
{
  public MDSCustomAuditEvent(String eventType, String operation, String objectType,
                             String objectName)
  {
    mDescription = eventType + " " + operation + " " + objectType + " " + objectName;
  }

  @Override
  public String toString()
  {
    return mDescription;
  }

  private final String mDescription;
}
