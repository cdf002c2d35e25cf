/*
 * Processes POLICYMANAGER data source configs, adding CSP token handling to the generic processor.
 * The CSP base URL is resolved once at construction from system policy, with a built-in default on
 * any failure. Before a config is sent on, addAdditionalKeys exchanges its csp-refresh-token for
 * an access token and secret key written into the config. Validation and the collector key filters
 * keep the refresh token out. Changed keys limited to policy IPFIX and latency settings can be
 * applied without a restart.
 */
package com.pelvanix.SaasListener.config;

import com.google.common.base.Predicate;
import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.commands.VMCCspAuthTokenCommand;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.CspAuthTokenResponseMessage;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.util.List;
import java.util.Map;

public class PolicyManagerConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {
    /**
     * Base URL passed to every token request. It is set only in the constructor.
     */
    private String cspBaseUrl;

    PolicyManagerConnectionConfigProcessor(final String customerId, final ConfigStore configStore,
                                               final SaasMessageSender messageSender,
                                               final DataSourceStoreAdaptor dataStoreAdaptor,
                                               final NodeStorageAdaptor nodeStorageAdaptor,
                                               CustomerIdService customerIdService,
                                               NodeIdService nodeIdService) {
        super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
        // If loading the policy or reading the value fails, the code falls back to the same URL it
        // passes as the lookup default.
        try {
            IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
            this.cspBaseUrl = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.VMC.value,
                    IPolicyManager.PROPERTY.CSP_BASE_URL.value, "https://console.cloud.vmware.com");
        } catch(Exception ex) {
            logger.error("Unable to load PolicyManager. Using the default csp base url.");
            this.cspBaseUrl = "https://console.cloud.vmware.com";
        }
    }

    /**
     * Same rule as the NSXT processor, except that WEBHOOK_PASS is not skipped and NSXT IPFIX keys
     * do not count. The result is true only if at least one key remains after skipping and every
     * remaining key is a policy IPFIX or latency key.
     */
    @Override
    protected boolean updateDPWithoutRestart(SupportedDataSourceEnum dataSource, Map<String, Boolean> addChangedKeys) {
        if ( NullOrEmpty.isTrue(addChangedKeys) ||
                SupportedDataSourceEnum.POLICYMANAGER != dataSource ) return false;

        boolean notify = false;
        for (Map.Entry<String, Boolean> entry : addChangedKeys.entrySet()) {
            if (entry.getValue().booleanValue() ||
                    "lastModifiedTimestamp".equalsIgnoreCase(entry.getKey()) ||
                    "notes".equalsIgnoreCase(entry.getKey()) ||
                    "ENCRYPTED_CONFIG".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            notify = DataSourceConfigurationHelper.isPolicyIpfixConfigKey(entry.getKey()) || DataSourceConfigurationHelper.isNSXLatencyConfigKey(entry.getKey());
            if (!notify) {
                break;
            }
        }

        return notify;
    }

    @Override
    protected void removeKeysNotRequiredForValidation(DataSourceConfiguration dsConfig) {
        super.removeKeysNotRequiredForValidation(dsConfig);
        DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "csp-refresh-token");
    }

    @Override
    public List<Predicate<KeyValue>> filterKeysNotRequiredByCollector() {
        List<Predicate<KeyValue>> filters = super.filterKeysNotRequiredByCollector();
        // Returns false only for a non-null entry whose key is csp-refresh-token, and true for
        // everything else, including null entries.
        filters.add(input -> {
            if(input != null && input.getKey().equals("csp-refresh-token")) {
                return false;
            }
            return true;
        });
        return filters;
    }

    @Override
    public void addAdditionalKeys(DataSourceConfiguration dsConfig, DataSourceOperation dsOp) throws Exception {
        super.addAdditionalKeys(dsConfig, dsOp);
        // Runs after the superclass keys are added. Because setAccessToken catches its own
        // exceptions, a token failure leaves the config without tokens rather than failing the
        // operation.
        setAccessToken(dsConfig, dsOp);
    }

    private void setAccessToken(DataSourceConfiguration dsConfig, DataSourceOperation dsOp) {
        try {
            // Each of the three required values is checked in turn. The first missing one is
            // logged and ends the method with no token request.
            String dpId = DataSourceConfigurationHelper.getDPValue(dsConfig, "dpId");
            if(NullOrEmpty.isTrue(dpId)) {
                logger.error("Dp Id Key not present in Ds Config");
                return;
            }
            String collectorId = DataSourceConfigurationHelper.getDPValue(dsConfig, "_collectorId");
            if(NullOrEmpty.isTrue(collectorId)) {
                logger.warn("{} not present in ds config for {}.", "_collectorId", SupportedDataSourceEnum.POLICYMANAGER);
                return;
            }
            String cspRefToken = DataSourceConfigurationHelper.getDPValue(dsConfig, "csp-refresh-token");
            if(NullOrEmpty.isTrue(cspRefToken)) {
                logger.warn("{} not present in ds config for {}.", "csp-refresh-token", SupportedDataSourceEnum.POLICYMANAGER);
                return;
            }

            CspAuthTokenResponseMessage responseMessage =
                    VMCCspAuthTokenCommand.generateCspAuthToken(this.customerId, collectorId, dpId, cspRefToken,
                            this.cspBaseUrl, this.kvStore);

            // Both values from the token response are written into dsConfig, under access_token
            // and secretkey.
            DataSourceConfigurationHelper.setDPValue(dsConfig, "access_token", responseMessage.getAuthToken(), true);
            DataSourceConfigurationHelper.setDPValue(dsConfig, "secretkey", responseMessage.getSecretKey(), true);

            // For DELETE, a token is still generated and set first, and the stored access token
            // for this data provider is then cleared from the key-value store.
            if(dsOp.equals(DataSourceOperation.DELETE)) {
                DPConnectionConfigUtils.clearAccessTokenFromKeyVal(this.customerId, dpId, this.configStore.getKeyValStore());
            }

        } catch (Exception e) {
            logger.error("Unable to fetch access token for {}", SupportedDataSourceEnum.POLICYMANAGER, e);
        }
    }
}
