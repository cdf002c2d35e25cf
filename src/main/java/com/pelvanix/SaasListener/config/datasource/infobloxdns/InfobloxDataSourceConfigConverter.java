/*
 * Converts an Infoblox DNS data source entity to and from the key-value DataSourceConfiguration
 * used over the RPC interface. It adds one type-specific key, INFOBLOXDNS_WHITELIST_ZONES. The
 * shared fields are left to the DataSourceConfigConverter base class, which maps them with the
 * HOST, USER and PWD connection keys.
 */
package com.pelvanix.SaasListener.config.datasource.infobloxdns;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.InfobloxDnsDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

public class InfobloxDataSourceConfigConverter extends DataSourceConfigConverter {

    /**
     * Names of the config keys the base class uses for host, user name and password. The instance
     * initializer below sets them for each converter object.
     */
    private final ConnectionKeys connKeys;
    {
        connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    }

    public InfobloxDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
                                             NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        // The cast requires an InfobloxDnsDataSource; any other subtype throws ClassCastException.
        InfobloxDnsDataSource ds = (InfobloxDnsDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.INFOBLOXDNS);
        configuration.addToKeyValueList(new KeyValue("INFOBLOXDNS_WHITELIST_ZONES", ds.getWhitelistZones()));
        super.fillDataSourceConfiguration(configuration, connKeys, ds);
        return configuration;
    }

    @Override
    public InfobloxDnsDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        InfobloxDnsDataSource ds = new InfobloxDnsDataSource();
        // A new credentials object is attached before fillBaseDataSource runs, so the entity
        // already holds one when the base fill reads the configuration.
        PasswordCredentials credentials = new PasswordCredentials();
        ds.setCredentials(credentials);

        super.fillBaseDataSource(customerId, config, connKeys, ds);
        List<KeyValue> list = config.getKeyValueList();
        // Keys other than the whitelist zones match no case and are skipped. If the key appears
        // more than once, the last value wins; if it is absent, the field keeps the entity's
        // default.
        for (KeyValue kv : list) {
            String k = kv.getKey();
            switch (k) {
                case "INFOBLOXDNS_WHITELIST_ZONES":
                    ds.setWhitelistZones(kv.getValue());
                    break;
            }
        }
        return ds;
    }
}
