/*
 * Converts a Cisco ACI data source between its stored entity form and the key/value
 * DataSourceConfiguration, tagged CISCOACI. In both directions the ACI-specific SNMP settings are
 * handled first, then the inherited switch helpers finish the job using the ACI connection key
 * names.
 */
package com.pelvanix.SaasListener.config.datasource.aci;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.switches.BaseSwitchDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.CiscoACIDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoACIDataSourceConfigConverter extends BaseSwitchDataSourceConfigConverter {
    /**
     * The same three key names are used when writing and reading a configuration, so a change here
     * changes both directions at once.
     */
    public static ConnectionKeys connKeys = new ConnectionKeys("ACI_URL", "ACI_USER", "ACI_PWD");
    private Logger logger = LoggerFactory.getLogger(getClass());

    public CiscoACIDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        // Callers must pass a CiscoACIDataSource; any other BaseDataSource subtype makes this cast
        // throw ClassCastException.
        CiscoACIDataSource aciDataSource = (CiscoACIDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.CISCOACI);
        SNMPConfig snmpConfig = aciDataSource.getSnmpConfig();
        // An entity with no SNMP settings produces a configuration with no SNMP entries rather
        // than failing.
        if (null != snmpConfig) {
            updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig, configuration);
        }
        super.fillDataSourceConfiguration(configuration, connKeys, aciDataSource);
        return configuration;
    }

    @Override
    public CiscoACIDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        CiscoACIDataSource aciDataSource = new CiscoACIDataSource();
        // A fresh, empty PasswordCredentials is attached before the inherited fill runs, so that
        // step finds a credentials object on the new entity.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        aciDataSource.setCredentials(passwordCredentials);
        SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
        aciDataSource.setSnmpConfig(snmpConfig); 
        super.fillBaseDataSource(customerId, config, connKeys, aciDataSource);
        return aciDataSource;
    }
}
