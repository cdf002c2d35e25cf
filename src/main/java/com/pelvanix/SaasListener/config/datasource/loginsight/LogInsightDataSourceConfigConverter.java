/*
 * Converts a Log Insight data source entity to and from a DataSourceConfiguration. Five
 * type-specific keys cover the auth provider, the content pack namespace, and the webhook
 * endpoint, user name and key. Host, user and password are left to the base class through the
 * HOST, USER and PWD connection keys. Both directions use the same key names, so a configuration
 * produced here reads back into the matching entity fields.
 */
package com.pelvanix.SaasListener.config.datasource.loginsight;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.LogInsightDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

public class LogInsightDataSourceConfigConverter extends DataSourceConfigConverter {

    public LogInsightDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
                                               NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    /**
     * Assigned by the instance initializer, which runs after the super constructor returns, so the
     * field is set before either conversion method can be called on the new object.
     */
    private final ConnectionKeys connKeys;
    {
        connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        LogInsightDataSource ds = (LogInsightDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.LOGINSIGHT);
        configuration.addToKeyValueList(new KeyValue("AUTH_PROVIDER", ds.getAuthProvider()));
        configuration.addToKeyValueList(new KeyValue("LI_CONTENT_PACK_NAMESPACE", ds.getContentPackNamespace()));
        configuration.addToKeyValueList(new KeyValue("WEBHOOK_ENDPOINT", ds.getWebhookUrl()));
        configuration.addToKeyValueList(new KeyValue("WEBHOOK_UNAME", ds.getWebhookUsername()));
        // The webhook key is sent under WEBHOOK_PASS, and toDataSourceEntity reads that key back
        // into setWebhookKey.
        configuration.addToKeyValueList(new KeyValue("WEBHOOK_PASS", ds.getWebhookKey()));
        super.fillDataSourceConfiguration(configuration, connKeys, ds);
        return configuration;
    }

    @Override
    public BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        LogInsightDataSource ds = new LogInsightDataSource();
        PasswordCredentials credentials = new PasswordCredentials();
        ds.setCredentials(credentials);

        // The base fill runs before the type-specific loop, and the loop then sets only the five
        // fields named in its cases.
        super.fillBaseDataSource(customerId, config, connKeys, ds);
        List<KeyValue> list = config.getKeyValueList();
        // Unknown keys match no case and are skipped, and a repeated key keeps its last value. A
        // key left out of the config leaves the matching field at the entity's default.
        for (KeyValue kv : list) {
            String k = kv.getKey();
            switch (k) {
                case "AUTH_PROVIDER":
                    ds.setAuthProvider(kv.getValue());
                    break;

                case "LI_CONTENT_PACK_NAMESPACE":
                    ds.setContentPackNamespace(kv.getValue());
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
            }
        }
        return ds;
    }
}
