// Stand-in for the maker's syslog library (not available): keeps track of the external syslog target of this node
// (component), re-reading the settings every minute and logging each change.
package net.arkin.syslog;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogEnforcer {
    private static final Logger logger = LoggerFactory.getLogger(SyslogEnforcer.class);
    private static final int SYSTEM_CID = 0;

    private final ConfigStore configStore;
    private final String component;
    private ScheduledExecutorService executor;
    private volatile String currentTarget;

    public SyslogEnforcer(ConfigStore configStore, String component) {
        this.configStore = configStore;
        this.component = component;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "syslog-enforcer-" + component);
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(this::enforce, 0, 1, TimeUnit.MINUTES);
    }

    private void enforce() {
        try {
            String target = null;
            SyslogSettingsFactory.ExternalSyslogStatus status =
                    SyslogSettingsFactory.getInstance(configStore).getSyslogStatus(SYSTEM_CID);
            if (status != null && status.allEnabled) {
                String nodeId = CommonUtils.getIIDFromSystemProperties();
                SyslogMapperFactory.ExternalSyslogMapping mapping =
                        SyslogMapperFactory.getInstance(configStore).getSyslogMapping(SYSTEM_CID, nodeId);
                if (mapping != null && mapping.syslogIP != null && !mapping.syslogIP.isEmpty()) {
                    SyslogSettingsFactory.ExternalSyslogSettings settings = SyslogSettingsFactory
                            .getInstance(configStore).getSyslogTargetSettings(SYSTEM_CID, mapping.syslogIP);
                    if (settings != null) {
                        target = mapping.syslogIP + ":" + settings.port + "/" + settings.protocol;
                    }
                }
            }
            if (!Objects.equals(target, currentTarget)) {
                logger.info("External syslog for {}: {} -> {}", component, currentTarget == null ? "off" : currentTarget,
                        target == null ? "off" : target);
                currentTarget = target;
            }
        } catch (Exception e) {
            logger.error("Failed to enforce syslog settings for {}", component, e);
        }
    }
}
