/*
 * Handles NSXT data source configs on top of the generic processor. Add, update and start first
 * resolve the config's collector and register webhook keys for the NSXT notification path. If that
 * step throws, they return a single FAILED result and stop there. After a successful add or
 * update, the code may create a placeholder NETOPA data source on the same collector when latency
 * is enabled, and it copies the WEBHOOK_ENDPOINT value into the first successful result. It also
 * decides which changed keys can reach a running data provider without a restart.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Map;
import java.util.Set;

public class NSXTConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {
    public NSXTConnectionConfigProcessor(final String customerId,
                                         final ConfigStore configStore,
                                         final SaasMessageSender messageSender,
                                         final DataSourceStoreAdaptor dataStoreAdaptor,
                                         final NodeStorageAdaptor nodeStorageAdaptor,
                                         CustomerIdService customerIdService,
                                         NodeIdService nodeIdService) {
        super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
    }

    /**
     * Returns true only when at least one changed key is left after skipping and every such key is
     * an NSXT IPFIX, policy IPFIX or latency key. The first other key ends the loop with false.
     * For example, {"notes"=false, an IPFIX key=false} gives true, while {"notes"=false} alone
     * gives false because nothing ever sets notify.
     */
    @Override
    protected boolean updateDPWithoutRestart(SupportedDataSourceEnum dataSource, Map<String, Boolean> addChangedKeys) {
        if ( NullOrEmpty.isTrue(addChangedKeys) ||
                SupportedDataSourceEnum.NSXT != dataSource ) return false;

        boolean notify = false;
        for (Map.Entry<String, Boolean> entry : addChangedKeys.entrySet()) {
            // Entries whose value is true, and the timestamp, notes, encrypted-config and
            // webhook-password keys, never decide the result. Each value is unboxed here, so map
            // values must not be null.
            if (entry.getValue().booleanValue() ||
                    "lastModifiedTimestamp".equalsIgnoreCase(entry.getKey()) ||
                    "notes".equalsIgnoreCase(entry.getKey()) ||
                    "ENCRYPTED_CONFIG".equalsIgnoreCase(entry.getKey()) ||
                    "WEBHOOK_PASS".equalsIgnoreCase((entry.getKey()))) {
                continue;
            }
            notify = DataSourceConfigurationHelper.isNSXTIpfixConfigKey(entry.getKey())
                    || DataSourceConfigurationHelper.isPolicyIpfixConfigKey(entry.getKey())
                    || DataSourceConfigurationHelper.isNSXLatencyConfigKey(entry.getKey());
            if (!notify) {
                break;
            }
        }

        return notify;
    }

    @Override
    public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
        return handleOperation(dsConfig, userInitiated, DataSourceOperation.ADD);
    }

    @Override
    public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
        return handleOperation(dsConfig, userInitiated, DataSourceOperation.UPDATE);
    }

    /**
     * Shared body of add and update. dsOperation must be ADD or UPDATE, since any other value
     * skips the switch and returns null.
     */
    private SaasResultList handleOperation(DataSourceConfiguration dsConfig, boolean userInitiated, DataSourceOperation dsOperation) {
        SaasResultList list = null;
        String collectorId = null;
        // Computed before the try so that a failure result can still carry the data provider id.
        final String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        try {
            collectorId = SaasUtilities.getCollectorId(dsConfig, this.customerId, this.kvStore);
            logger.info("Adding webhook key for collector Id - {} from handleOperation", collectorId);
            addWebhookKeys(dsConfig, dpId, collectorId, "/webhooks/nsxt/notification-watcher");
        }
        catch(Exception ex) {
            logger.error("Failed fetching collector id", ex);
            return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
                    "Failed retrieving collector Id: " + ex.getMessage(),
                    dsConfig.getDataSource(), dpId));
        }

        switch (dsOperation) {
            case ADD:
                // The superclass receives a deep copy, so changes it makes to the config are not
                // seen when dsConfig is read below for ENABLE_LATENCY and WEBHOOK_ENDPOINT.
                list = super.add(dsConfig.deepCopy(), userInitiated);
                break;
            case UPDATE:
                list = super.update(dsConfig.deepCopy(), userInitiated);
                break;
        }

        if(null != list && !list.getResultList().isEmpty()) {
            SaasResult nsxResult = list.getResultList().get(0);
            // Only the first result decides whether the NETOPA step runs, and only when a
            // non-empty collector id was found.
            if(null != nsxResult && nsxResult.errorCode == ERROR_CODE.SUCCEEDED.getValue() && NullOrEmpty.isFalse(collectorId)) {
                addNETOPADataSourceIfNotPresent(DPConnectionConfigUtils.getKeyValueMap(dsConfig), collectorId);
            }
            // put the webhook endpoint into the details of the first successful result
            for (SaasResult sr : list.getResultList()) {
                if (sr.getErrorCode() != ERROR_CODE.SUCCEEDED.getValue()) {
                    continue;
                }
                // If the key is absent, the first successful result keeps its existing details,
                // and the loop still stops there.
                KeyValue kv = getValueFor("WEBHOOK_ENDPOINT", dsConfig.getKeyValueList());
                if (kv != null) {
                    sr.setErrorDetails(kv.getValue());
                }
                break;
            }
        }

        return list;
    }

    /**
     * Does the same collector lookup and webhook registration as add and update, but passes the
     * original config, not a copy, to the superclass.
     */
    @Override
    public SaasResultList start(DataSourceConfiguration dsConfig, boolean userInitiated) {
        final String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        try {
            String collectorId = SaasUtilities.getCollectorId(dsConfig, this.customerId, this.kvStore);
            logger.info("Adding webhook key for collector Id - {} from start()", collectorId);
            addWebhookKeys(dsConfig, dpId, collectorId, "/webhooks/nsxt/notification-watcher");
        }
        catch(Exception ex) {
            logger.error("Failed fetching collector id", ex);
            return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
                    "Failed retrieving collector Id: " + ex.getMessage(),
                    dsConfig.getDataSource(), dpId));
        }

        return super.start(dsConfig, userInitiated);
    }

    /**
     * Reads ENABLE_LATENCY from the submitted key-value map, treating a missing value as false,
     * and returns early unless it is true.
     */
    private void addNETOPADataSourceIfNotPresent(Map<String, String> kvMap, String collectorId) {
        final String enableKey = "ENABLE_LATENCY";

        // With latency enabled, make sure a NetOpa data source exists on the same collector.
        final boolean isConfigPresent = getBooleanValue(kvMap, enableKey, false);

        if(!isConfigPresent) {
            return;
        }

        Set<String> dataProviders = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(customerId, collectorId, kvStore);
        boolean netOpaPresent = false;
        for (String dpId : dataProviders) {
            // Matches by prefix on the NETOPA enum name, so any data provider id on this collector
            // that starts with NETOPA counts as present.
            if (dpId.startsWith(SupportedDataSourceEnum.NETOPA.name())) {
                netOpaPresent = true;
                break;
            }
        }
        if(!netOpaPresent) {
            // create a dummy netopa config to get it deployed on collector.
            DataSourceConfiguration netOpaDsConfig = new DataSourceConfiguration();
            netOpaDsConfig.setDataSource(SupportedDataSourceEnum.NETOPA);
            netOpaDsConfig.addToKeyValueList(new KeyValue("HOST", "localhost"));
            netOpaDsConfig.addToKeyValueList(new KeyValue("USER", "Dummy"));
            netOpaDsConfig.addToKeyValueList(new KeyValue("PWD", "Dummy"));
            // The _collectorId entry places the placeholder data source on the same collector as
            // the NSXT source.
            netOpaDsConfig.addToKeyValueList(new KeyValue("_collectorId", collectorId));

            try {
                logger.info("Adding NetOpa DS on Collector {}", collectorId);
                // Passed as not user-initiated. Any exception, including one from an empty result
                // list, is only logged, so the NSXT result returned to the caller is unaffected.
                SaasResultList result = super.add(netOpaDsConfig, false);
                logger.info("Result of Adding NetOpa DS for customerId: {}, is {}", this.customerId, result.getResultList().get(0));
            } catch (Exception e) {
                logger.warn("Could not add NetOpa DS on Collector {}", collectorId, e);
            }
        }
    }
}
