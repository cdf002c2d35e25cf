/*
 * Holds the SNMP translation shared by the switch converters. getSnmpConfig parses the
 * _snmp_-prefixed entries of a DataSourceConfiguration into an SNMPConfig. updateSnmpConfig does
 * the reverse, rebuilding the configuration's key-value list from an SNMPConfig. Subclasses call
 * these around the inherited fill methods. getSite and getRegion read data-plane values from the
 * same configuration.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.core.SNMP2cConfig;
import com.pelvanix.model.vrni.datasource.core.SNMP3Config;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSwitchDataSourceConfigConverter extends DataSourceConfigConverter {

    private Logger logger = LoggerFactory.getLogger(getClass());

    public BaseSwitchDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    /**
     * Collects v2c and v3 fields into separate objects while scanning every entry, then attaches
     * only the one that matches the chosen version, and only when SNMP is enabled. For example,
     * the entries _snmp_metric_enabled=true, _snmp_version=_2c and _snmp_community=c give an
     * enabled V2C config with community c; any v3 entries are dropped.
     */
    public SNMPConfig getSnmpConfig(int cid, DataSourceConfiguration config) {
        SNMPConfig snmpConfig = this.defaultSNMPConfig();
        SNMP3Config snmp3Config = new SNMP3Config();
        SNMP2cConfig snmp2cConfig = new SNMP2cConfig();

        for (KeyValue kv : config.getKeyValueList()) {
            String k = kv.getKey();
            switch (k) {
                case "_snmp_metric_enabled":
                    // Only "true", in any letter case, switches SNMP on. A later "false" entry in
                    // the same list does not switch it back off.
                    if (Boolean.parseBoolean(kv.getValue())) snmpConfig.setSnmpEnabled(true);
                    break;
                case "_snmp_version":
                    // The accepted version strings are "_3" and "_2c", in any letter case. Any
                    // other value leaves the version unset, so neither sub-config is attached
                    // below.
                    if (kv.getValue().equalsIgnoreCase("_3")) {
                        snmpConfig.setSnmpVersion(SNMPConfig.SnmpVersionEnum.V3);
                    } else if (kv.getValue().equalsIgnoreCase("_2c")) {
                        snmpConfig.setSnmpVersion(SNMPConfig.SnmpVersionEnum.V2C);
                    }
                    break;
                case "_snmp_community":
                    snmp2cConfig.setCommunityString(kv.getValue());
                    break;
                case "_snmp_auth_type": {
                    // Enum valueOf throws IllegalArgumentException when the value is not the name
                    // of an AuthenticationTypeEnum constant.
                    snmp3Config.authenticationType(SNMP3Config.AuthenticationTypeEnum.valueOf(kv.getValue()));
                }
                break;
                case "_snmp_auth_pass": {
                    snmp3Config.authenticationPassword(kv.getValue());
                }
                break;
                case "_snmp_context_name": {
                    snmp3Config.contextName(kv.getValue());
                }
                break;
                case "_snmp_priv_type": {
                    // As with the auth type, an unknown privacy type name makes valueOf throw
                    // IllegalArgumentException.
                    snmp3Config.privacyType(SNMP3Config.PrivacyTypeEnum.valueOf(kv.getValue()));
                }
                break;
                case "_snmp_priv_pass":
                    snmp3Config.setPrivacyPassword(kv.getValue());
                    break;
                case "_snmp_sec_name":
                    snmp3Config.setUsername(kv.getValue());
                    break;
            }
        }

        // An enabled config with no recognised version keeps neither the v2c nor the v3 fields.
        if (snmpConfig.getSnmpEnabled()) {
            if (snmpConfig.getSnmpVersion() == SNMPConfig.SnmpVersionEnum.V2C) {
                snmpConfig.setConfigSnmp2c(snmp2cConfig);
            } else if (snmpConfig.getSnmpVersion() == SNMPConfig.SnmpVersionEnum.V3) {
                snmpConfig.setConfigSnmp3(snmp3Config);
            }
        }

        return snmpConfig;

    }

    //Metric collection stays disabled unless the config explicitly enables it
    private SNMPConfig defaultSNMPConfig() {
        return new SNMPConfig().snmpEnabled(false);
    }

    /**
     * Mutates oldConfig in place. Entries without the _snmp_ prefix are copied as new KeyValue
     * objects, every old _snmp_ entry is discarded, and fresh SNMP entries are appended. The host
     * argument is written as _snmp_host only on the enabled path.
     */
    public void updateSnmpConfig(int cid, String host, SNMPConfig request, DataSourceConfiguration oldConfig) {
        // Update the keyValueList using the given SNMPConfig
        List<KeyValue> newKeyValues = new ArrayList<>();
        List<KeyValue> keyValues = oldConfig.getKeyValueList();

        // Copy all non-SNMP key-values
        if (keyValues != null) {
            for (KeyValue kv : keyValues) {
                String k = kv.getKey();
                if (!k.startsWith("_snmp_")) {
                    newKeyValues.add(new KeyValue(k, kv.getValue()));
                }
            }
        }

        // SNMP entries are written only when SNMP is enabled and a version is set. Otherwise the
        // else branch writes the disabled placeholders.
        if (request.getSnmpEnabled() && request.getSnmpVersion() != null) {
            newKeyValues.add(new KeyValue("_snmp_metric_enabled", "true"));
            newKeyValues.add(new KeyValue("_snmp_host", host));
            switch (request.getSnmpVersion()) {
                case V2C: {
                    // With version V2C, the request is expected to carry a configSnmp2c.
                    String communityString = request.getConfigSnmp2c().getCommunityString();
                    newKeyValues.add(new KeyValue("_snmp_community", communityString));
                    newKeyValues.add(new KeyValue("_snmp_version", "_2c"));
                }
                break;
                case V3: {
                    SNMP3Config configSnmp3 = request.getConfigSnmp3();
                    newKeyValues.add(new KeyValue("_snmp_version", "_3"));
                    newKeyValues.add(new KeyValue("_snmp_sec_name", configSnmp3.getUsername()));
                    newKeyValues.add(new KeyValue("_snmp_context_name", configSnmp3.getContextName()));

                    SNMP3Config.AuthenticationTypeEnum authType = configSnmp3.getAuthenticationType();
                    // The auth type is written only when set. A password follows only for types
                    // other than NO_AUTH; for example, NO_AUTH yields a single _snmp_auth_type
                    // entry.
                    if (authType != null) {
                        newKeyValues.add(new KeyValue("_snmp_auth_type", authType.toString()));
                        if (authType != SNMP3Config.AuthenticationTypeEnum.NO_AUTH) {
                            newKeyValues.add(new KeyValue("_snmp_auth_pass", configSnmp3.getAuthenticationPassword()));
                        }
                    }

                    SNMP3Config.PrivacyTypeEnum privType = configSnmp3.getPrivacyType();
                    // The privacy type is written the same way: no _snmp_priv_pass entry is added
                    // for NO_PRIV or when no type is set.
                    if (privType != null) {
                        newKeyValues.add(new KeyValue("_snmp_priv_type", privType.toString()));
                        if (privType != SNMP3Config.PrivacyTypeEnum.NO_PRIV) {
                            newKeyValues.add(new KeyValue("_snmp_priv_pass", configSnmp3.getPrivacyPassword()));
                        }
                    }
                }
                break;
            }
        } else {
            // The disabled path writes _snmp_metric_enabled=false, an empty security name and
            // context name, and NO_AUTH/NO_PRIV. It writes no version, host, community or
            // passwords.
            newKeyValues.add(new KeyValue("_snmp_metric_enabled", "false"));
            newKeyValues.add(new KeyValue("_snmp_sec_name", ""));
            newKeyValues.add(new KeyValue("_snmp_context_name", ""));
            newKeyValues.add(new KeyValue("_snmp_auth_type", SNMP3Config.AuthenticationTypeEnum.NO_AUTH.toString()));
            newKeyValues.add(new KeyValue("_snmp_priv_type", SNMP3Config.PrivacyTypeEnum.NO_PRIV.toString()));
        }
        // The rebuilt list replaces the old one, so the caller's configuration now holds the
        // copied entries followed by the SNMP ones.
        oldConfig.setKeyValueList(newKeyValues);
    }

    /**
     * Both helpers read one named value through DPConnectionConfigUtils.getDPValue: "site" here
     * and "region" below.
     */
    protected String getSite(DataSourceConfiguration dsConfig) {
        return DPConnectionConfigUtils.getDPValue(dsConfig, "site");
    }

    protected String getRegion(DataSourceConfiguration dsConfig) {
        return DPConnectionConfigUtils.getDPValue(dsConfig, "region");
    }

}
