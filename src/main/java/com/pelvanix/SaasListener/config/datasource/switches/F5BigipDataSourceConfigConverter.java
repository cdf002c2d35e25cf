/*
 * Converts F5 BIG-IP entities to and from DataSourceConfiguration. The outgoing form is always
 * GENERICSWITCH with DS_SUB_TYPE "BIGIP", plus optional SNMP keys and base-class connection fields
 * under HOST/USER/PWD. The incoming direction builds the entity without reading DS_SUB_TYPE, so it
 * relies on the caller having picked this converter for the configuration.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.F5BigipDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class F5BigipDataSourceConfigConverter extends BaseSwitchDataSourceConfigConverter {

    /**
     * Fixed key names shared by both directions, so writes and reads use the same HOST/USER/PWD
     * keys.
     */
    public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");

    public F5BigipDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        F5BigipDataSource dataSource = (F5BigipDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        // The data source is always GENERICSWITCH, so the vendor is carried only by the
        // DS_SUB_TYPE value added next.
        configuration.dataSource = SupportedDataSourceEnum.GENERICSWITCH;

        configuration.addToKeyValueList(new KeyValue("DS_SUB_TYPE", "BIGIP"));

        SNMPConfig snmpConfig = dataSource.getSnmpConfig();
        // SNMP keys are added only when the entity has an SNMP config, and before the base fields
        // are filled.
        if (null != snmpConfig) {
            updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig, configuration);
        }

        fillDataSourceConfiguration(configuration, connKeys, dataSource);
        return configuration;
    }

    @Override
    public F5BigipDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        F5BigipDataSource dataSource = new F5BigipDataSource();

        // Empty credentials are attached before fillBaseDataSource is called. No switch type or
        // subtype is parsed in this direction.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        dataSource.setCredentials(passwordCredentials);

        SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
        dataSource.setSnmpConfig(snmpConfig);
        fillBaseDataSource(customerId, config, connKeys, dataSource);
        return dataSource;
    }
}
