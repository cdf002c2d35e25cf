// Stand-in for the maker's audit library (not available): formats an audit event as one syslog text line.
package com.pelvanix.audit.layout;

import com.pelvanix.audit.AuditEventDTO;

import java.time.Instant;

public class SysLogAuditEventFormatter {

    public String format(int customerId, AuditEventDTO event) {
        return String.format("AUDIT customer=%d time=%s user=%s ip=%s entity=%s ids=%s operation=%s result=%s",
                customerId, Instant.ofEpochMilli(event.getTimestamp()), event.getUserName(), event.getIpAddress(),
                event.getEntity(), String.join(",", event.getEntityIdList()), event.getOperation(),
                event.getResponseMessage());
    }
}
