// Stand-in for Oracle MDS (oracle.mds.audit.event.MDSCustomAuditEvent): an audit event
// raised by an MDS client.
package oracle.mds.audit.event;

public final class MDSCustomAuditEvent
{
}
