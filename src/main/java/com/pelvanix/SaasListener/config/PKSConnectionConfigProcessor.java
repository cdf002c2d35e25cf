/*
 * Adds a same-collector check to validation of PKS data sources. The config's collector is
 * resolved first. Validation then fails with NSXT_AND_PKS_NOT_ON_SAME_PROXY unless the NSXT data
 * provider named by the config's nsxtManager value is registered on that collector. Only when both
 * steps pass does the generic validation run.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Set;

public class PKSConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {
    public PKSConnectionConfigProcessor(final String customerId,
                                         final ConfigStore configStore,
                                         final SaasMessageSender messageSender,
                                         final DataSourceStoreAdaptor dataStoreAdaptor,
                                         final NodeStorageAdaptor nodeStorageAdaptor,
                                         CustomerIdService customerIdService,
                                         NodeIdService nodeIdService) {
        super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
    }

    @Override
    public SaasResultList validate(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String collectorId = null;
        final String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        try {
            // This lookup passes an extra true argument that the NSXT processor does not pass. A
            // lookup failure returns a single FAILED result before any proxy check runs.
            collectorId = SaasUtilities.getCollectorId(dsConfig, this.customerId, this.kvStore, true);
        }
        catch(Exception ex) {
            logger.error("Failed fetching collector id", ex);
            return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
                    "Failed retrieving collector Id: " + ex.getMessage(),
                    dsConfig.getDataSource(), dpId));
        }

        // Validate on same proxy
        if(!isNSXTOnSameProxy(dsConfig, this.customerId, collectorId, this.kvStore)) {
            return convertToList(new SaasResult(ERROR_CODE.NSXT_AND_PKS_NOT_ON_SAME_PROXY.getValue(),
                    "TKGI Data Source and the associated NSX-T DataSource should always be on the same Collector VM. Please create/migrate data sources to be on the same Collector.",
                            dsConfig.getDataSource(), dpId));
        }

        return super.validate(dsConfig, userInitiated);
    }

    protected boolean isNSXTOnSameProxy(DataSourceConfiguration dsConfig, final String customerId,
                                     String collectorId, ConfigStore.KeyValueStore keyValueStore) {
        String nsxtURL = SaasUtilities.getValueFromDPConfig("nsxtManager", dsConfig);
        String nsxtDpId = SupportedDataSourceEnum.NSXT.name().concat("_").concat(nsxtURL);
        Set<String> dataProviders = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(customerId, collectorId, keyValueStore);
        // This is an exact string match, so a manager value that differs in any character from the
        // one inside the stored NSXT id is reported as being on a different proxy.
        boolean checkNSXTOnSameProxy = dataProviders.contains(nsxtDpId);
        if(!checkNSXTOnSameProxy) {
            logger.error("PKS {} is on different proxy then NSX-T. DPs on this proxy are: {}", nsxtDpId, dataProviders);
        }
        return checkNSXTOnSameProxy;
    }
}
