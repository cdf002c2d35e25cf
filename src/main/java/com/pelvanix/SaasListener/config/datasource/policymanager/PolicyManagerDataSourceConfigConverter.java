/*
 * Translates a policy manager data source entity to and from the key-value
 * DataSourceConfiguration. The forward direction writes three type-specific entries (associated
 * vCenters, CSP refresh token and the IPFIX flag) and then delegates host, user and password to
 * the inherited fill. The reverse direction runs the inherited fill first and then reads the same
 * three keys back. The two methods stay symmetric only while their key strings match.
 */
package com.pelvanix.SaasListener.config.datasource.policymanager;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.PolicyManagerDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

public class PolicyManagerDataSourceConfigConverter extends DataSourceConfigConverter {
    @SuppressWarnings("checkstyle:constantname")
    private final ConnectionKeys connKeys;

    public PolicyManagerDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
        // These connection keys carry a POLICY_MANAGER_ prefix, unlike the plain HOST/USER/PWD
        // keys used by the PKS and switch converters.
        connKeys = new ConnectionKeys("POLICY_MANAGER_HOST" , "POLICY_MANAGER_USER", "POLICY_MANAGER_PWD");
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        PolicyManagerDataSource dataSource = (PolicyManagerDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.POLICYMANAGER);
        configuration.addToKeyValueList(new KeyValue("ASSOCIATED_VCS", dataSource.getvCenters()));
        configuration.addToKeyValueList(new KeyValue("csp-refresh-token", dataSource.getCspRefreshToken()));
        // The IPFIX flag travels as the string "true" or "false", produced by Boolean.toString and
        // parsed back in toDataSourceEntity.
        configuration.addToKeyValueList(new KeyValue("ENABLE_POLICY_DFW_IPFIX", Boolean.toString(dataSource.isIpfixEnabled())));

        super.fillDataSourceConfiguration(configuration, connKeys, dataSource);
        return configuration;
    }

    @Override
    public BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        PolicyManagerDataSource ds = new PolicyManagerDataSource();
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);
        // The inherited fill runs once, before the loop, so the connection fields do not depend on
        // which type-specific entries follow.
        super.fillBaseDataSource(customerId, config, connKeys, ds);

        List<KeyValue> keyValueList = config.getKeyValueList();
        for (KeyValue kv : keyValueList) {
            // The cases mirror the three keys written by fromDataSourceEntity. Unknown keys are
            // ignored, and if a key repeats, the last value wins.
            switch (kv.getKey()) {
                case "ASSOCIATED_VCS":
                    ds.setvCenters(kv.getValue());
                    break;
                case "csp-refresh-token":
                    ds.setCspRefreshToken(kv.getValue());
                    break;
                case "ENABLE_POLICY_DFW_IPFIX":
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, including null, leaves IPFIX disabled.
                    ds.setIpfixEnabled(Boolean.valueOf(kv.getValue()));
                    break;
                default:
                    break;
            }
        }
        return ds;
    }
}
