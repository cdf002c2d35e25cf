// Stand-in for the maker's data-provider library (not available): data-provider configuration templates per
// data-source type (host key as in the SaasListener converters, connection value template, manager type).
package com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.configutils;

import com.google.protobuf.TextFormat;
import com.pelvanix.collector.config.protobufs.ConnectionData;
import com.pelvanix.collector.config.protobufs.DataProviderConfiguration;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.PolicyManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DPConfigTemplateLoader {
    private static final Logger logger = LoggerFactory.getLogger(DPConfigTemplateLoader.class);

    private static final Map<String, DPConfigTemplateWrapper> TEMPLATES = new HashMap<>();
    private static final Map<String, ObjectType> MANAGER_TYPES = new HashMap<>();

    static {
        host("VC_URL", "VCENTER");
        host("NSX_URL", "NSX");
        host("NSX_HOST", "NSXCONTROLLER");
        host("Edge_HOST", "EDGE");
        host("POLICY_MANAGER_HOST", "POLICYMANAGER");
        host("UCS_URL", "CISCOUCS");
        host("UCSFI_HOST", "CISCOUCSFI");
        host("ACI_URL", "CISCOACI");
        host("PAN_URL", "PAN");
        host("CHECKPOINT_HOST", "CHECKPOINT");
        host("HCX_CONNECTOR_HOST", "HCX");
        host("N5K_HOST", "CISCON5K");
        host("N7K_HOST", "CISCON7K");
        host("Catalyst4500_HOST", "CISCOCATALYST4500");
        host("azureSubscription", "AZURE");
        host("hostName", "KUBERNETES", "OPENSHIFT");
        host("HOST", "NSXT", "NETOPA", "FLOWVDS", "FLOWPHYSICAL", "FLOWAWS", "CISCOCATALYST3750",
                "CISCOCATALYST6500", "CISCON1K", "CISCON3K", "CISCON6K", "CISCON9K", "ARISTASWITCH", "BROCADESWITCH",
                "JUNIPERSWITCH", "DELLSWITCH", "FORCE10MXL10", "FORCE10S3K", "FORCE10S4K", "FORCE10S6K",
                "HPVIRTUALCONNECT", "HPONEVIEW", "GENERICSWITCH", "FORTINET", "AWS", "INFOBLOXDNS", "LOGINSIGHT",
                "VELOCLOUD", "PKS", "SERVICENOW");

        MANAGER_TYPES.put("VELOCLOUD", ObjectType.VELOCLOUD_MANAGER);
        MANAGER_TYPES.put("CHECKPOINT", ObjectType.CHECKPOINT_DATA_SOURCE);
    }

    public static void init(PolicyManager policyManager) {
        logger.info("Data provider templates loaded for {} data source types", TEMPLATES.size());
    }

    /** The key holding the host of a data source of this type, or null for an unsupported type. */
    public static String getDPHostKey(String dataSourceName) {
        DPConfigTemplateWrapper template = TEMPLATES.get(dataSourceName);
        return template == null ? null : template.getDpConnectionKey();
    }

    public static DPConfigTemplateWrapper getDPConfigTemplate(String dataSourceName) {
        DPConfigTemplateWrapper template = TEMPLATES.get(dataSourceName);
        if (template == null) {
            throw new IllegalArgumentException("No data provider template for " + dataSourceName);
        }
        return template;
    }

    public static ObjectType getManagerType(String dataSourceName) {
        return MANAGER_TYPES.get(dataSourceName);
    }

    public static boolean isManagerType(String dataSourceName) {
        return MANAGER_TYPES.containsKey(dataSourceName);
    }

    private static void host(String hostKey, String... dataSourceNames) {
        for (String name : dataSourceNames) {
            TEMPLATES.put(name, new DPConfigTemplateWrapper(hostKey, "", "%s"));
        }
    }

    public static class DPConfigTemplateWrapper {
        private final String dpConnectionKey;
        private final String defaultPort;
        private final String dpConnectionValueTemplate;
        private final String dpConfiguration;

        DPConfigTemplateWrapper(String dpConnectionKey, String defaultPort, String dpConnectionValueTemplate) {
            this.dpConnectionKey = dpConnectionKey;
            this.defaultPort = defaultPort;
            this.dpConnectionValueTemplate = dpConnectionValueTemplate;
            this.dpConfiguration = TextFormat.printer().printToString(DataProviderConfiguration.newBuilder()
                    .setConnectionData(ConnectionData.newBuilder()
                            .addKeyValues(KeyValueDO.newBuilder().setKey(dpConnectionKey).setValue("")))
                    .build());
        }

        /** Text-format DataProviderConfiguration whose connection data holds the host key. */
        public String getDpConfiguration() {
            return dpConfiguration;
        }

        public String getDpConnectionKey() {
            return dpConnectionKey;
        }

        public String getDefaultPort() {
            return defaultPort;
        }

        public String getDpConnectionValueTemplate() {
            return dpConnectionValueTemplate;
        }
    }
}
