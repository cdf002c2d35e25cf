/*
 * Converts an Arista switch entity to and from the key-value DataSourceConfiguration, using the
 * SNMP helpers of BaseSwitchDataSourceConfigConverter. Going out, the entity's SNMPConfig becomes
 * _snmp_ entries and then the connection fields are added. Coming back, the _snmp_ entries are
 * parsed into an SNMPConfig and then the base fields are filled.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.AristaDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AristaDataSourceConfigConverter extends BaseSwitchDataSourceConfigConverter {
    /**
     * This field is static and public, so every instance shares one ConnectionKeys with the keys
     * HOST, USER and PWD, and other classes can see it.
     */
    public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    private Logger logger = LoggerFactory.getLogger(getClass());


    public AristaDataSourceConfigConverter(ConfigStore configStore,
                                           CustomerIdService customerIdService,
                                           NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        AristaDataSource aristaDataSource = (AristaDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.ARISTASWITCH);

        SNMPConfig snmpConfig = aristaDataSource.getSnmpConfig();
        // SNMP keys are written only when the entity has an SNMPConfig. updateSnmpConfig replaces
        // the configuration's key-value list and keeps only the entries without the _snmp_ prefix.
        if (null != snmpConfig) {
            updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig, configuration);
        }

        super.fillDataSourceConfiguration(configuration, connKeys, aristaDataSource);
        return configuration;
    }

    @Override
    public AristaDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {

        AristaDataSource aristaDataSource = new AristaDataSource();
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        aristaDataSource.setCredentials(passwordCredentials);

        // getSnmpConfig starts from a disabled default and enables it only if the list says so;
        // this result is stored on the entity unchanged.
        SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
        aristaDataSource.setSnmpConfig(snmpConfig);

        super.fillBaseDataSource(customerId, config, connKeys, aristaDataSource);

        return aristaDataSource;
    }
}
