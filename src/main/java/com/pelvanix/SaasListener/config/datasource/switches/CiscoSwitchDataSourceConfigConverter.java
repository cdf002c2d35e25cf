/*
 * Converts Cisco switch data-source entities to and from the RPC DataSourceConfiguration form.
 * fromDataSourceEntity maps the entity's CiscoSwitchType to a SupportedDataSourceEnum, adds SNMP
 * settings and then lets the base class fill the connection fields. ASA and ASR/ISR share
 * GENERICSWITCH and are told apart by an extra DS_SUB_TYPE key. toDataSourceEntity runs the same
 * steps in reverse, recovering the switch type from the enum and the DS_SUB_TYPE entry through
 * getCiscoSwitchType. The two getConnectionKeys overloads pick the host, user and password key
 * names for each direction, so they must agree or the two directions would use different keys.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.vrni.datasource.CiscoSwitchDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.CiscoSwitchType;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoSwitchDataSourceConfigConverter extends BaseSwitchDataSourceConfigConverter {

    /**
     * Per-instance logger, used only to report switch types that fall through the mapping
     * switches.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public CiscoSwitchDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        // The cast throws ClassCastException for a data source of another vendor, so callers must
        // route only CiscoSwitchDataSource here.
        CiscoSwitchDataSource ciscoSwitchDataSource = (CiscoSwitchDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        SupportedDataSourceEnum ret = null;

        // A null switch type makes the enum switch below throw NullPointerException.
        CiscoSwitchType type = ciscoSwitchDataSource.getSwitchType();

        // Nexus and Catalyst types map one-to-one, e.g. CATALYST_3000 becomes CISCOCATALYST3750
        // and getCiscoSwitchType maps it back. ASA and ASR/ISR both become GENERICSWITCH and
        // differ only in the DS_SUB_TYPE value.
        switch (type) {
        case NEXUS_3K:
            ret = SupportedDataSourceEnum.CISCON3K;
            break;
        case NEXUS_5K:
            ret = SupportedDataSourceEnum.CISCON5K;
            break;
        case NEXUS_6K:
            ret = SupportedDataSourceEnum.CISCON6K;
            break;
        case NEXUS_7K:
            ret = SupportedDataSourceEnum.CISCON7K;
            break;
        case NEXUS_9K:
            ret = SupportedDataSourceEnum.CISCON9K;
            break;
        case CATALYST_3000:
            ret = SupportedDataSourceEnum.CISCOCATALYST3750;
            break;
        case CATALYST_4500:
            ret = SupportedDataSourceEnum.CISCOCATALYST4500;
            break;
        case CATALYST_6500:
            ret = SupportedDataSourceEnum.CISCOCATALYST6500;
            break;
        case CISCOASA:
            ret = SupportedDataSourceEnum.GENERICSWITCH;
            configuration.addToKeyValueList(new KeyValue("DS_SUB_TYPE", "CISCOASA"));
            break;
        case CISCOASRISR:
            ret = SupportedDataSourceEnum.GENERICSWITCH;
            configuration.addToKeyValueList(new KeyValue("DS_SUB_TYPE", "CISCOASRISR"));
            // ASR/ISR-only extras. The interface type mapping is stored as JSON text and read back
            // in toDataSourceEntity with ModelUtils.parseInterfaceTypeMapping, so the two formats
            // must stay compatible. An absent value adds no key at all.
            if (ciscoSwitchDataSource.getInterfaceTypeMapping() != null)
                configuration.addToKeyValueList(new KeyValue("interfaceTypeMapping",
                                                        CommonUtils.serializeToJsonNoMeta(ciscoSwitchDataSource.getInterfaceTypeMapping())));

            if (ciscoSwitchDataSource.getSite() != null)
                configuration.addToKeyValueList(new KeyValue("site", ciscoSwitchDataSource.getSite()));

            if (ciscoSwitchDataSource.getRegion() != null)
                configuration.addToKeyValueList(new KeyValue("region", ciscoSwitchDataSource.getRegion()));
            break;
        default:
            // An unmapped type leaves ret null, so the configuration is emitted with a null data
            // source rather than failing.
            logger.error("Unsupported switchType :: {}", type);
        }

        configuration.setDataSource(ret);

        // SNMP keys are added only when the entity has an SNMP config.
        SNMPConfig snmpConfig = ciscoSwitchDataSource.getSnmpConfig();
        if (null != snmpConfig) {
            updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig, configuration);
        }

        // Keys come from the CiscoSwitchType overload, which falls back to HOST/USER/PWD, so this
        // call always gets non-null keys.
        super.fillDataSourceConfiguration(configuration, getConnectionKeys(ciscoSwitchDataSource.getSwitchType()), ciscoSwitchDataSource);

        return configuration;
    }

    @Override
    public CiscoSwitchDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        CiscoSwitchDataSource ciscoSwitchDataSource = new CiscoSwitchDataSource();

        // The entity starts with an empty PasswordCredentials object attached, and nothing in this
        // method fills it before fillBaseDataSource is called.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ciscoSwitchDataSource.setCredentials(passwordCredentials);

        List<KeyValue> kvl = config.getKeyValueList();
        KeyValue kvDsSubtype = null;
        String interfaceMapping = null;
        // Keys are matched case-insensitively. The loop has no break, so if DS_SUB_TYPE appears
        // more than once the last entry wins. interfaceTypeMapping is picked up for any switch
        // type, not only ASR/ISR.
        for (KeyValue kv : kvl) {
            if (kv.getKey().equalsIgnoreCase("DS_SUB_TYPE")) {
                kvDsSubtype = kv;
            } else if (kv.getKey().equalsIgnoreCase("interfaceTypeMapping")) {
                interfaceMapping = kv.getValue();
            }
        }

        // A GENERICSWITCH configuration must carry a DS_SUB_TYPE entry, because getCiscoSwitchType
        // reads its value without a null check.
        ciscoSwitchDataSource.setSwitchType(getCiscoSwitchType(config.getDataSource(), kvDsSubtype));

        // Only ASR/ISR entities get subtype code 968 added to their subtype list.
        if (CiscoSwitchType.CISCOASRISR.equals(ciscoSwitchDataSource.getSwitchType()))
            ciscoSwitchDataSource.getSubTypes().add(968);

        SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
        ciscoSwitchDataSource.setSnmpConfig(snmpConfig);
        if (interfaceMapping != null)
            ciscoSwitchDataSource.setInterfaceTypeMapping(ModelUtils.parseInterfaceTypeMapping(interfaceMapping));

        // Site and region are set only when present; otherwise the entity's own values are left in
        // place.
        String site = getSite(config);
        if (site != null)
            ciscoSwitchDataSource.setSite(site);

        String region = getRegion(config);
        if (region != null)
            ciscoSwitchDataSource.setRegion(region);

        // Unlike fromDataSourceEntity, this direction takes its keys from the enum overload, which
        // returns null for unlisted enums.
        super.fillBaseDataSource(customerId, config, getConnectionKeys(config.getDataSource()), ciscoSwitchDataSource);

        return ciscoSwitchDataSource;
    }

    /**
     * Maps the RPC enum to key names. 5K, 7K and Catalyst 4500 have their own prefixed keys
     * (CISCON5K gives N5K_HOST, N5K_USER, N5K_PWD), and the other listed enums share
     * HOST/USER/PWD. Unlisted values log an error and return null.
     */
    public ConnectionKeys getConnectionKeys(SupportedDataSourceEnum type) {
        ConnectionKeys ret = null;
        switch (type) {
        case CISCON3K:
        case CISCON6K:
        case CISCOCATALYST3750:
        case CISCOCATALYST6500:
        case CISCON9K:
        case GENERICSWITCH:
            ret = new ConnectionKeys("HOST", "USER", "PWD");
            break;
        case CISCON5K:
            ret = new ConnectionKeys("N5K_HOST", "N5K_USER", "N5K_PWD");
            break;
        case CISCON7K:
            ret = new ConnectionKeys("N7K_HOST", "N7K_USER", "N7K_PWD");
            break;
        case CISCOCATALYST4500:
            ret = new ConnectionKeys("Catalyst4500_HOST", "Catalyst4500_USER", "Catalyst4500_PWD");
            break;
        default:
            logger.error("Unsupported switch Type :: {}", type);
        }
        return ret;
    }

    /**
     * Makes the same key choice keyed by CiscoSwitchType and must stay in step with the enum
     * overload: NEXUS_5K here and CISCON5K there both give the N5K_ keys. Unlisted types fall back
     * to HOST/USER/PWD instead of null.
     */
    public ConnectionKeys getConnectionKeys(CiscoSwitchType type) {
        ConnectionKeys ret = null;
        switch (type) {
        case NEXUS_3K:
        case NEXUS_6K:
        case NEXUS_9K:
        case CATALYST_3000:
        case CATALYST_6500:
        case CISCOASA:
        case CISCOASRISR:
            ret = new ConnectionKeys("HOST", "USER", "PWD");
            break;
        case NEXUS_5K:
            ret = new ConnectionKeys("N5K_HOST", "N5K_USER", "N5K_PWD");
            break;
        case NEXUS_7K:
            ret = new ConnectionKeys("N7K_HOST", "N7K_USER", "N7K_PWD");
            break;
        case CATALYST_4500:
            ret = new ConnectionKeys("Catalyst4500_HOST", "Catalyst4500_USER", "Catalyst4500_PWD");
            break;
        default:
            logger.error("Unsupported switch Type :: {}. Trying default credentials", type);
            ret = new ConnectionKeys("HOST", "USER", "PWD");
        }
        return ret;
    }

    /**
     * Inverse of the mapping in fromDataSourceEntity. Any enum or subtype value not handled here
     * yields null.
     */
    public CiscoSwitchType getCiscoSwitchType(SupportedDataSourceEnum type, KeyValue kvDsSubType) {
        CiscoSwitchType ret = null;
        switch (type) {
        case CISCON3K:
            ret = CiscoSwitchType.NEXUS_3K;
            break;
        case CISCON5K:
            ret = CiscoSwitchType.NEXUS_5K;
            break;
        case CISCON6K:
            ret = CiscoSwitchType.NEXUS_6K;
            break;
        case CISCON7K:
            ret = CiscoSwitchType.NEXUS_7K;
            break;
        case CISCON9K:
            ret = CiscoSwitchType.NEXUS_9K;
            break;
        case CISCOCATALYST3750:
            ret = CiscoSwitchType.CATALYST_3000;
            break;
        case CISCOCATALYST4500:
            ret = CiscoSwitchType.CATALYST_4500;
            break;
        case CISCOCATALYST6500:
            ret = CiscoSwitchType.CATALYST_6500;
            break;
        case GENERICSWITCH:
            // kvDsSubType must be non-null here, or a missing DS_SUB_TYPE entry throws
            // NullPointerException. The value is compared case-insensitively, so "ciscoasa" also
            // selects CISCOASA.
            if (kvDsSubType.getValue().equalsIgnoreCase("CISCOASA"))
                ret = CiscoSwitchType.CISCOASA;
            else if (kvDsSubType.getValue().equalsIgnoreCase("CISCOASRISR"))
                ret = CiscoSwitchType.CISCOASRISR;
            break;
        default:
            logger.error("Unsupported switch Type :: {}", type);
            break;
        }
        return ret;
    }
}
