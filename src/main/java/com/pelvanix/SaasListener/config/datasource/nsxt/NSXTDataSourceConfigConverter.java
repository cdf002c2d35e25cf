/*
 * Converts an NSX-T manager data source entity to and from a DataSourceConfiguration. On the way
 * out, the single dfw IPFIX flag is written under two keys, next to a latency flag and three
 * webhook keys. The base class then adds the shared fields through the HOST, USER and PWD
 * connection keys. On the way in, the two IPFIX keys are read separately and merged with OR, the
 * other keys set their fields directly, and the base fill runs last.
 */
package com.pelvanix.SaasListener.config.datasource.nsxt;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.NSXTManagerDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTDataSourceConfigConverter extends DataSourceConfigConverter {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set once when the class loads and shared by all instances.
     */
    private static ConnectionKeys connKeys;
    static {
        connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    }
    public NSXTDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
                                         NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {
        // The cast requires an NSXTManagerDataSource; any other subtype throws ClassCastException.
        NSXTManagerDataSource ds = (NSXTManagerDataSource)baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.NSXT);
        // Both IPFIX keys carry the same value, isDfwIpfixEnabled. A configuration made by this
        // method therefore reads back to the same flag through the OR in toDataSourceEntity.
        configuration.addToKeyValueList(new KeyValue("ENABLE_NSXT_DFW_IPFIX",
                Boolean.toString(ds.isDfwIpfixEnabled())));
        configuration.addToKeyValueList(new KeyValue("ENABLE_POLICY_DFW_IPFIX",
                Boolean.toString(ds.isDfwIpfixEnabled())));
        configuration.addToKeyValueList(new KeyValue("ENABLE_LATENCY",
                Boolean.toString(ds.isLatencyEnabled())));

        configuration.addToKeyValueList(new KeyValue("WEBHOOK_ENDPOINT", ds.getWebhookUrl()));
        configuration.addToKeyValueList(new KeyValue("WEBHOOK_UNAME", ds.getWebhookUsername()));
        configuration.addToKeyValueList(new KeyValue("WEBHOOK_PASS", ds.getWebhookKey()));

        super.fillDataSourceConfiguration(configuration,connKeys, ds);
        return configuration;
    }

    @Override
    public NSXTManagerDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {
        final NSXTManagerDataSource ds = new NSXTManagerDataSource();
        PasswordCredentials credentials = new PasswordCredentials();
        ds.setCredentials(credentials);

        // Both flags start false, so a config missing either IPFIX key counts that key as off.
        boolean nsxtDfwIpfix = false;
        boolean policyDfwIpfix = false;
        for(KeyValue kv: config.getKeyValueList()) {
            String k = kv.getKey();
            switch (k){
                case "ENABLE_NSXT_DFW_IPFIX":
                    // Boolean.parseBoolean gives true only for the text true in any letter case;
                    // null, empty or any other text gives false.
                    nsxtDfwIpfix = Boolean.parseBoolean(kv.getValue());
                    break;
                case "ENABLE_POLICY_DFW_IPFIX":
                    policyDfwIpfix = Boolean.parseBoolean(kv.getValue());
                    break;
                    case "ENABLE_LATENCY":
                        // Latency is set only when its key is present; without it the field keeps
                        // the entity's initial value.
                        ds.setLatencyEnabled(Boolean.parseBoolean(kv.getValue()));
                        break;
                case "WEBHOOK_ENDPOINT":
                    ds.setWebhookUrl(kv.getValue());
                    break;
                case "WEBHOOK_UNAME":
                    ds.setWebhookUsername(kv.getValue());
                    break;
                case "WEBHOOK_PASS":
                    ds.setWebhookKey(kv.getValue());
                    break;
                default:
                    break;
            }
        }
        // dfwIpfix should be set to true, if any of them is true.
        ds.setDfwIpfixEnabled(nsxtDfwIpfix || policyDfwIpfix);

        super.fillBaseDataSource(cid, config, connKeys, ds);
        return ds;
    }

}
