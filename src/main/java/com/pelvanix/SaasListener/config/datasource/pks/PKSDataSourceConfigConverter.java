/*
 * Translates a PKS data source entity to and from the key-value DataSourceConfiguration.
 * fromDataSourceEntity tags the configuration as PKS, stores the manager id under "nsxtManager"
 * and passes the connection fields to the inherited fillDataSourceConfiguration.
 * toDataSourceEntity reads that key back and calls the inherited fillBaseDataSource. Both
 * directions use the same connKeys, so the key names match.
 */
package com.pelvanix.SaasListener.config.datasource.pks;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.PKSDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKSDataSourceConfigConverter extends DataSourceConfigConverter {
    private static final Logger logger = LoggerFactory.getLogger(PKSDataSourceConfigConverter.class);
    @SuppressWarnings("checkstyle:constantname")
    private final ConnectionKeys connKeys;

    public PKSDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
        // Host, user and password use the plain keys HOST, USER and PWD. The inherited fill
        // methods take these names in both directions, so changing one here changes what is
        // written and what is read back.
        connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        // The cast throws ClassCastException if a different BaseDataSource subtype is passed in.
        PKSDataSource pksDataSource = (PKSDataSource) baseDataSource;

        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.PKS);
        configuration.addToKeyValueList(new KeyValue("nsxtManager", pksDataSource.getManagerId()));

        super.fillDataSourceConfiguration(configuration, connKeys, pksDataSource);

        return configuration;
    }

    @Override
    public BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        PKSDataSource ds = new PKSDataSource();
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        // An empty PasswordCredentials is attached before any key is read, so the entity carries a
        // credentials object whatever the key-value list holds.
        ds.setCredentials(passwordCredentials);


        for (KeyValue kv : config.getKeyValueList()) {
            String k = kv.getKey();
            switch (k) {
                // Only nsxtManager is read in this switch; every other key falls through to
                // default and is left to the inherited fillBaseDataSource.
                case "nsxtManager":
                    ds.setManagerId(kv.getValue());
                    break;
                default:
                    break;
            }

            super.fillBaseDataSource(customerId, config, connKeys, ds);
        }
        return ds;
    }
}
