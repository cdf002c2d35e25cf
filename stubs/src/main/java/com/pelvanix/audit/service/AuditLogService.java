// Stand-in for the maker's audit library (not available): records audit events in the store's audit store and
// hands them to the syslog service, on the given executor.
package com.pelvanix.audit.service;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.audit.AuditEventDTO;
import com.pelvanix.audit.layout.SysLogAuditEventFormatter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.util.Map;

public class AuditLogService {
    private final SysLogAuditEventFormatter formatter;
    private final ConfigStore.AuditStore auditStore;
    private final AuditSysLogService sysLogService;
    private final ListeningExecutorService executor;

    public AuditLogService(SysLogAuditEventFormatter formatter, ConfigStore.AuditStore auditStore,
            AuditSysLogService sysLogService, PolicyManager policyManager, ListeningExecutorService executor) {
        this.formatter = formatter;
        this.auditStore = auditStore;
        this.sysLogService = sysLogService;
        this.executor = executor;
    }

    /** extraFields (may be null) are appended to the syslog line as key=value. */
    public ListenableFuture<?> audit(int customerId, AuditEventDTO event, Map<String, String> extraFields) {
        return executor.submit(() -> {
            auditStore.add(customerId, event).get();
            StringBuilder line = new StringBuilder(formatter.format(customerId, event));
            if (extraFields != null) {
                extraFields.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
            }
            sysLogService.log(line.toString());
            return null;
        });
    }
}
