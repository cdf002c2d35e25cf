/*
 * Converts Dell switch data-source entities to and from DataSourceConfiguration. The switch type
 * is mapped to a SupportedDataSourceEnum, with an extra DS_SUB_TYPE key when OS10 travels as
 * GENERICSWITCH. SNMP settings are added, and then the base class fills the shared fields. Every
 * Dell type uses the same HOST/USER/PWD connection keys. The type mapping is not one-to-one, so a
 * round trip can change the switch type.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.DellSwitchDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.DellSwitchType;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DellSwitchDataSourceConfigConverter extends BaseSwitchDataSourceConfigConverter {

    /**
     * Shared by every instance and by both directions, so the key names written by
     * fromDataSourceEntity match those read by toDataSourceEntity.
     */
    private static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public DellSwitchDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        // The cast throws ClassCastException unless the caller passes a DellSwitchDataSource.
        DellSwitchDataSource dellSwitchDataSource = (DellSwitchDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        SupportedDataSourceEnum ret = null;

        DellSwitchType type = dellSwitchDataSource.getSwitchType();

        // S4048, Z9100 and S6000 all collapse to FORCE10S6K. getDellSwitchType maps FORCE10S6K
        // back to Z9100 only, so an S6000 entity comes back as Z9100.
        switch (type) {
        case FORCE_10_MXL_10:
            ret = SupportedDataSourceEnum.FORCE10MXL10;
            break;
        case S4048:
        case Z9100:
        case S6000:
            ret = SupportedDataSourceEnum.FORCE10S6K;
            break;
        case POWERCONNECT_8024:
            ret = SupportedDataSourceEnum.DELLSWITCH;
            break;
        case DELLOS10:
            ret = SupportedDataSourceEnum.GENERICSWITCH;
            configuration.addToKeyValueList(new KeyValue("DS_SUB_TYPE", "DELLOS10"));
            break;
        default:
            // An unmapped type leaves the data source null in the configuration.
            logger.error("Unsupported switchType :: {}", type);
        }

        configuration.setDataSource(ret);

        // SNMP keys are added only when the entity has an SNMP config.
        SNMPConfig snmpConfig = dellSwitchDataSource.getSnmpConfig();
        if (null != snmpConfig) {
            updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig, configuration);
        }

        super.fillDataSourceConfiguration(configuration, connKeys, dellSwitchDataSource);

        return configuration;
    }

    @Override
    public DellSwitchDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        DellSwitchDataSource dellSwitchDataSource = new DellSwitchDataSource();

        // Empty credentials are attached here; nothing in this method fills them before
        // fillBaseDataSource is called.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        dellSwitchDataSource.setCredentials(passwordCredentials);

        List<KeyValue> kvl = config.getKeyValueList();
        KeyValue kvDsSubtype = null;
        // Stops at the first DS_SUB_TYPE key (matched case-insensitively), unlike the Cisco
        // converter, which keeps the last.
        for (KeyValue kv : kvl) {
            if (kv.getKey().equalsIgnoreCase("DS_SUB_TYPE")) {
                kvDsSubtype = kv;
                break;
            }
        }

        // A GENERICSWITCH configuration needs a DS_SUB_TYPE entry, since its value is read without
        // a null check. Any subtype other than DELLOS10 leaves the switch type null.
        dellSwitchDataSource.setSwitchType(getDellSwitchType(config.getDataSource(), kvDsSubtype));

        SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
        dellSwitchDataSource.setSnmpConfig(snmpConfig);

        super.fillBaseDataSource(customerId, config, connKeys, dellSwitchDataSource);

        return dellSwitchDataSource;
    }

    /**
     * Inverse mapping from the RPC enum; unlisted enums are logged and return null.
     */
    public DellSwitchType getDellSwitchType(SupportedDataSourceEnum type, KeyValue kvDsSubType) {
        DellSwitchType ret = null;
        switch (type) {
        case FORCE10MXL10:
            ret = DellSwitchType.FORCE_10_MXL_10;
            break;
        case FORCE10S6K:
            ret = DellSwitchType.Z9100;
            break;
        case DELLSWITCH:
            ret = DellSwitchType.POWERCONNECT_8024;
            break;
        case GENERICSWITCH:
            if (kvDsSubType.getValue().equalsIgnoreCase("DELLOS10"))
                ret = DellSwitchType.DELLOS10;
            break;
        default:
            logger.error("Unsupported switch Type :: {}", type);
            break;
        }
        return ret;
    }
}
