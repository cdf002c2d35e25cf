// Stand-in for the maker's syslog library (not available): external syslog settings of a customer, read as JSON from
// the key-value store ("ExternalSyslogStatus" and "ExternalSyslogSettings:<server>").
package net.arkin.syslog;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.storage.config.ConfigStore;

public class SyslogSettingsFactory {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static SyslogSettingsFactory instance;

    private final ConfigStore configStore;

    private SyslogSettingsFactory(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public static synchronized SyslogSettingsFactory getInstance(ConfigStore configStore) {
        if (instance == null) {
            instance = new SyslogSettingsFactory(configStore);
        }
        return instance;
    }

    public ExternalSyslogStatus getSyslogStatus(int customerId) throws Exception {
        return read(configStore, customerId, "ExternalSyslogStatus", ExternalSyslogStatus.class);
    }

    public ExternalSyslogSettings getSyslogTargetSettings(int customerId, String syslogIp) throws Exception {
        return read(configStore, customerId, "ExternalSyslogSettings:" + syslogIp, ExternalSyslogSettings.class);
    }

    static <T> T read(ConfigStore configStore, int customerId, String key, Class<T> type) throws Exception {
        String json = configStore.getKeyValStore().get(customerId, key).get();
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return MAPPER.readValue(json, type);
    }

    public static class ExternalSyslogStatus {
        public boolean allEnabled;
    }

    public static class ExternalSyslogSettings {
        public String protocol = "UDP";
        public int port = 514;
    }
}
