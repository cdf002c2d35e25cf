/*
 * Adds a physical-flow data source only when no other data sources remain on the chosen collector,
 * then fills the connection settings in from that collector. The collector id comes from the
 * configuration, and its node record supplies the IP that becomes HOST. The credentials are
 * replaced with fixed placeholders before the request goes to the inherited add. An occupied
 * collector returns a NOT_EMPTY_NODE result, and every other failure surfaces as a
 * RuntimeException.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Set;

public class FlowPhysicalConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

    public FlowPhysicalConnectionConfigProcessor(String customerId, ConfigStore configStore,
                                                 SaasMessageSender messageSender, DataSourceStoreAdaptor dataStoreAdaptor,
                                                 NodeStorageAdaptor nodeStorageAdaptor, CustomerIdService customerIdService,
                                                 NodeIdService nodeIdService) {
        super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
    }

    @Override
    public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
        try {
            String collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
            NodeInfo nodeInfo= SaasUtilities.getCollectorInfo(customerId, collectorId, configStore, nodeStorageAdaptor);

            String ipAddress = null;

            if (nodeInfo != null) {
                ipAddress = nodeInfo.getIpAddress();
                // The returned set is treated as the data providers still on the collector; any
                // entry fails the add with NOT_EMPTY_NODE before dsConfig is changed.
                Set<String> dataProviderIds =
                        SaasUtilities.deleteIfOnlyHiddenDataSourcePresent(customerId, collectorId, configStore, messageSender, configStoreAdapter,
                                nodeStorageAdaptor, customerIdService, nodeIdService);

                if (NullOrEmpty.isFalse(dataProviderIds) && dataProviderIds.size() > 0) {
                    logger.info("Physical Flow DP can't be added. There are other data sources: {} added on selected collector vm.", dataProviderIds);
                    return convertToList(new SaasResult(ERROR_CODE.NOT_EMPTY_NODE.getValue(),
                            "There are other data sources added on selected collector vm.", dsConfig.getDataSource(),
                            SupportedDataSourceEnum.FLOWPHYSICAL.name()));
                }
            } else {
                logger.error("Unable get node info from provide customerId: {}, collecterId: {} ", customerId, collectorId);
                // This exception is caught below and wrapped again, so callers see a
                // RuntimeException whose cause is this one.
                throw new RuntimeException("Unable get node info from provide collecterId::" + collectorId);
            }

            // dsConfig is changed in place, so the caller's object also ends up with the
            // placeholders; keys match exactly and case-sensitively, and a missing USER, PWD or
            // HOST entry is not added.
            for (KeyValue keyval : dsConfig.getKeyValueList()) {
                String key = keyval.getKey();
                switch(key) {
                    case "USER":
                        keyval.setValue("dummy");
                        break;
                    case "PWD":
                        keyval.setValue("dummy");
                        break;
                    case "HOST":
                        keyval.setValue(ipAddress);
                        break;
                }
            }
            logger.info("dsConfig :{}", dsConfig);

            // The inherited add receives the rewritten config, with HOST set to the collector's
            // IP.
            return super.add(dsConfig, userInitiated);
        } catch (Exception e) {
            // Checked exceptions from the lookups and the missing-node error all leave here as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
