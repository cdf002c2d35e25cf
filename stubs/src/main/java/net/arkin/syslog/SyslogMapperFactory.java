// Stand-in for the maker's syslog library (not available): which syslog server a node sends to, read as JSON from
// the key-value store ("ExternalSyslogMapping:<nodeId>").
package net.arkin.syslog;

import com.pelvanix.storage.config.ConfigStore;

public class SyslogMapperFactory {
    private static SyslogMapperFactory instance;

    private final ConfigStore configStore;

    private SyslogMapperFactory(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public static synchronized SyslogMapperFactory getInstance(ConfigStore configStore) {
        if (instance == null) {
            instance = new SyslogMapperFactory(configStore);
        }
        return instance;
    }

    public ExternalSyslogMapping getSyslogMapping(int customerId, String nodeId) throws Exception {
        return SyslogSettingsFactory.read(configStore, customerId, "ExternalSyslogMapping:" + nodeId,
                ExternalSyslogMapping.class);
    }

    public static class ExternalSyslogMapping {
        public String syslogIP;
    }
}
