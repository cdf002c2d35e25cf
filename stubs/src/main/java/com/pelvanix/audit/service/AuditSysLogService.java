// Stand-in for the maker's audit library (not available): writes formatted audit events to the service log.
package com.pelvanix.audit.service;

import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditSysLogService {
    private static final Logger logger = LoggerFactory.getLogger("audit");

    public AuditSysLogService(ConfigStore configStore) {
    }

    public void log(String line) {
        logger.info(line);
    }
}
