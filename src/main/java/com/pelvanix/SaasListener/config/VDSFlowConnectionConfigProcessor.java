package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the flow VDS data provider for a collector at most once, using the incoming config only to
 * find the collector and build a separate FLOWVDS config.
 */
public class VDSFlowConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

	public VDSFlowConnectionConfigProcessor(String customerId, ConfigStore configStore, SaasMessageSender messageSender, DataSourceStoreAdaptor dataStoreAdaptor, NodeStorageAdaptor nodeStorageAdaptor, CustomerIdService customerIdService, NodeIdService nodeIdService) {
		super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
	}

	@Override
	public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
		SaasResultList retList = null;
		String collectorId = null;
		String dpId = null;
		try {
			// The incoming config itself is never added here; it only identifies the collector.
			collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
			dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);

			// Decides between creating the FLOWVDS data provider and reporting success without
			// changing anything.
			boolean vdsFlowConfigured = messageSender.isVDSFlowDPConfigured(customerId, collectorId);

			boolean vdsFlowValid = true;

			List<KeyValue> kvList = new ArrayList<>();

			// the collector's address is used as host for the flow vds DP
			NodeInfo nodeInfo = SaasUtilities.getCollectorInfo(customerId, collectorId, configStore, nodeStorageAdaptor);

			String ipAddress = null;
			if (nodeInfo != null) {
				ipAddress = nodeInfo.getIpAddress();
			}

			// if flow vds is not already configured
			if (!vdsFlowConfigured) {
				// HOST is set only when the collector has a non-empty address; otherwise the
				// FLOWVDS config is added without a host.
				if (NullOrEmpty.isFalse(ipAddress, true)) {
					kvList.add(new KeyValue("HOST", ipAddress));
				}

				kvList.add(new KeyValue("USER", "dummy"));
				kvList.add(new KeyValue("PWD", "dummy"));
				// Ties the new FLOWVDS data provider to the same collector as the incoming config.
				kvList.add(new KeyValue("_collectorId", collectorId));

				// internally, make a call to this same processor but now the updated dsConfig
				DataSourceConfiguration vdsConfig = new DataSourceConfiguration();
				vdsConfig.setDataSource(SupportedDataSourceEnum.FLOWVDS);
				vdsConfig.setKeyValueList(kvList);

				retList = super.add(vdsConfig, userInitiated);

			}

			// if flow vds is already configured, but nodeInfo is stale, then update DP
			else if (!vdsFlowValid) {
				DataSourceConfiguration flowVds = messageSender.getFlowVdsConfig(customerId, collectorId);

				if (flowVds != null && NullOrEmpty.isFalse(ipAddress, true)) {
					// first delete
					SaasResultList vdsDeleteList = super.delete(flowVds, userInitiated);
					logger.info("DELETE result on FLOWVDS for customerId: {}, dpConfig: {}, result: {}", customerId, flowVds, vdsDeleteList);

					// now update the host of the existing config with the collector IP
					DPConnectionConfigUtils.setDPValue(flowVds, "HOST", ipAddress, true);

					// internally, make a call to this same processor but now the updated dsConfig
					retList = super.add(flowVds, userInitiated);
				}
			}
			// add, update returns SUCCESS always
			else {
				// The reported id comes from the incoming config, not from the FLOWVDS data
				// provider that already exists.
				retList = convertToList(new SaasResult(ERROR_CODE.SUCCEEDED.getValue(), "", dsConfig.getDataSource(), dpId));
			}
		} catch (Exception e) {
			// Any failure, including a lookup failure, reaches the caller as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
		return retList;
	}

}
