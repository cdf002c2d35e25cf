/*
 * Converts a vCenter data source entity to a flat key-value DataSourceConfiguration and back.
 * fromDataSourceEntity writes the IS_VMC and ENABLE_IPFIX flags and, when IPFIX is on, the DVS
 * selection plus one entry per DVS flow config keyed by the DVS name. toDataSourceEntity reads
 * these back in two passes: first the fixed keys, then the DVS-named entries. The connection URL,
 * user and password go through the parent's fill helpers, driven by connKeys.
 */
package com.pelvanix.SaasListener.config.datasource.vcenter;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import com.pelvanix.model.vrni.datasource.VCenterDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.DVSFlowConfig;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends {@link DataSourceConfigConverter} class for vcenter datasource
 */
public class VCenterDataSourceConfigConverter extends DataSourceConfigConverter {
    /**
     * Key names the parent helpers use for the URL, user and password; the field is static, so
     * every instance shares one value.
     */
    public static ConnectionKeys connKeys = new ConnectionKeys("VC_URL", "VC_USER", "VC_PWD");
    private             Logger             logger              = LoggerFactory.getLogger(getClass());

    public VCenterDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
                                            NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        VCenterDataSource vCenterDataSource = (VCenterDataSource) baseDataSource;

        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.VCENTER);
        configuration.addToKeyValueList(new KeyValue("IS_VMC", String.valueOf(vCenterDataSource.isVmc())));
        configuration.addToKeyValueList(new KeyValue("ENABLE_IPFIX", String.valueOf(vCenterDataSource.isIpfixEnabled())));

        // MANAGE_ALL_DVS and the DVS details are written only when IPFIX is enabled; otherwise the
        // configuration holds just the two flags plus the connection keys.
        if (vCenterDataSource.isIpfixEnabled()) {
            configuration.addToKeyValueList(new KeyValue("MANAGE_ALL_DVS", String.valueOf(vCenterDataSource.isManageAllDvs())));

            // The per-DVS selection is written only when not managing all DVS and the selection is
            // non-empty; for example, selected ["dvs1","dvs2"] becomes SELECTED_DVS "dvs1,dvs2".
            if (!vCenterDataSource.isManageAllDvs() && NullOrEmpty.isFalse(vCenterDataSource.getSelectedDvs())) {
                String selectedDVS = String.join(",", vCenterDataSource.getSelectedDvs());
                configuration.addToKeyValueList(new KeyValue("SELECTED_DVS", selectedDVS));
                Set<DVSFlowConfig> dvsFlowConfigs = vCenterDataSource.getDvsFlowConfigs();
                if (NullOrEmpty.isFalse(dvsFlowConfigs)) {
                    // Each flow config adds an entry whose key is its DVS name and whose value is
                    // its port groups joined by commas, e.g. key dvs1, value "pg1,pg2";
                    // toDataSourceEntity finds these entries by matching keys against the selected
                    // DVS list.
                    dvsFlowConfigs.forEach(dvsFlowConfig -> {
                        String dvpgs = String.join(",", dvsFlowConfig.getDvpgList());
                        configuration.addToKeyValueList(new KeyValue(dvsFlowConfig.getDvsName(), dvpgs));
                    });
                }
            }
        }
        // set connection keys into configuration
        super.fillDataSourceConfiguration(configuration, connKeys, vCenterDataSource);

        return configuration;
    }


    @Override
    public VCenterDataSource toDataSourceEntity(int customerId,
                                                DataSourceConfiguration config) {
        VCenterDataSource vCenterDataSource = new VCenterDataSource();
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        vCenterDataSource.setCredentials(passwordCredentials);
        // First pass: keys without a case, such as the DVS-named entries and the connection keys,
        // fall through the switch untouched.
        for (KeyValue kv : config.getKeyValueList()) {
            String k = kv.getKey();
            switch (k) {
                case "IS_VMC":
                    // An empty IS_VMC value leaves vmc and the SDDC type unset; "true" in any
                    // letter case gives VMC, and any other text gives ONPREM, because parseBoolean
                    // accepts only "true".
                    if (NullOrEmpty.isFalse(kv.getValue())) {
                        vCenterDataSource.setVmc(Boolean.parseBoolean(kv.getValue()));
                        vCenterDataSource.setSddcType(Boolean.parseBoolean(kv.getValue()) ? VCenterSddcType.VMC : VCenterSddcType.ONPREM);
                    }
                    break;
                case "ENABLE_IPFIX":
                    vCenterDataSource.setIpfixEnabled(Boolean.parseBoolean(kv.getValue()));
                    break;
                case "MANAGE_ALL_DVS":
                    vCenterDataSource.setManageAllDvs(Boolean.parseBoolean(kv.getValue()));
                    break;
                case "SELECTED_DVS":
                    // Splitting "dvs1,dvs2" gives ["dvs1","dvs2"]; Arrays.asList wraps it in a
                    // fixed-size list.
                    vCenterDataSource.setSelectedDvs(Arrays.asList(kv.getValue().split(",")));
                    break;
            }
        }

        // The second pass needs the complete selected list, so it runs after the first loop, and
        // the order of keys in the configuration does not matter.
        List<String> dvs = vCenterDataSource.getSelectedDvs();
        for (KeyValue kv : config.getKeyValueList()) {
            if (dvs.contains(kv.getKey())) {
                DVSFlowConfig dvsFlowConfig = new DVSFlowConfig();
                dvsFlowConfig.setDvsName(kv.getKey());
                dvsFlowConfig.setDvpgList(Arrays.asList(kv.getValue().split(",")));
                vCenterDataSource.addDvsFlowConfig(dvsFlowConfig);
            }
        }
        // fill the connection keys from configuration
        super.fillBaseDataSource(customerId, config, connKeys, vCenterDataSource);

        return vCenterDataSource;
    }
}
