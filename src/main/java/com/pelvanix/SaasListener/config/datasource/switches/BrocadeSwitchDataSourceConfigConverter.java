/*
 * Converts a Brocade switch entity to and from the key-value DataSourceConfiguration. The entity's
 * switch type decides the data source kind: MLX maps to GENERICSWITCH with a DS_SUB_TYPE=MLX
 * entry, and VDX maps to BROCADESWITCH. The reverse mapping comes from getBrocadeSwitchType using
 * only the data source kind. SNMP settings go through the base class helpers, and connection
 * fields go through the inherited fill methods with the HOST/USER/PWD keys.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.BrocadeSwitchDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.BrocadeSwitchType;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrocadeSwitchDataSourceConfigConverter extends BaseSwitchDataSourceConfigConverter {

    public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    private Logger logger = LoggerFactory.getLogger(getClass());

    public BrocadeSwitchDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {

        BrocadeSwitchDataSource brocadeSwitchDataSource = (BrocadeSwitchDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();

        if (null != brocadeSwitchDataSource) {
            // Switch types other than MLX and VDX are only logged, which leaves the
            // configuration's data source kind unset.
            switch (brocadeSwitchDataSource.getSwitchType()) {
                case MLX:
                    configuration.setDataSource(SupportedDataSourceEnum.GENERICSWITCH);
                    // DS_SUB_TYPE is added before updateSnmpConfig runs. That method keeps it
                    // because the key lacks the _snmp_ prefix.
                    configuration.addToKeyValueList(new KeyValue("DS_SUB_TYPE", "MLX"));
                    break;
                case VDX:
                    configuration.setDataSource(SupportedDataSourceEnum.BROCADESWITCH);
                    break;
                default:
                    logger.info("unsupported datasource: {}", brocadeSwitchDataSource.getSwitchType());
                    break;
            }
        }

        SNMPConfig snmpConfig = brocadeSwitchDataSource.getSnmpConfig();
        if (null != snmpConfig) {
            // The entity URL is passed as the SNMP host and is written as _snmp_host when SNMP is
            // enabled.
            updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig, configuration);
        }

        super.fillDataSourceConfiguration(configuration, connKeys, brocadeSwitchDataSource);
        return configuration;
    }

    @Override
    public BrocadeSwitchDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {

        BrocadeSwitchDataSource brocadeSwitchDataSource = new BrocadeSwitchDataSource();
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        brocadeSwitchDataSource.setCredentials(passwordCredentials);

        // The switch type comes from the data source kind alone; the DS_SUB_TYPE entry is not
        // read. For example, GENERICSWITCH gives MLX and BROCADESWITCH gives VDX.
        brocadeSwitchDataSource.setSwitchType(getBrocadeSwitchType(config.getDataSource()));

        SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
        brocadeSwitchDataSource.setSnmpConfig(snmpConfig);

        super.fillBaseDataSource(customerId, config, connKeys, brocadeSwitchDataSource);

        return brocadeSwitchDataSource;
    }

    /**
     * Returns null and logs an error for any kind other than GENERICSWITCH or BROCADESWITCH, so
     * toDataSourceEntity then stores a null switch type.
     */
    public BrocadeSwitchType getBrocadeSwitchType(SupportedDataSourceEnum type) {
        BrocadeSwitchType ret = null;
        switch (type) {
            case GENERICSWITCH:
                ret = BrocadeSwitchType.MLX;
                break;
            case BROCADESWITCH:
                ret = BrocadeSwitchType.VDX;
                break;
            default:
                logger.error("Unsupported switch Type :: {}", type);
                break;
        }
        return ret;
    }
}
