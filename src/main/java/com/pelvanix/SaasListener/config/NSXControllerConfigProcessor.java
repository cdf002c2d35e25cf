/*
 * Guards NSX controller data sources so that add and delete reach the generic processor only when
 * the config's NSX_CONTROLLER_HOST value reads as true. Otherwise they return FAILED with "Direct
 * call not allowed" and change nothing. Add, update and delete each resolve the collector id first
 * and return FAILED if that lookup throws. Update always delegates after logging the key-value map
 * it builds. Collector notification on change is limited to the controller host, controller
 * password and NSX host keys.
 */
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
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.HashMap;
import java.util.Map;

public class NSXControllerConfigProcessor extends GenericDPConnectionConfigProcessor {
	public NSXControllerConfigProcessor(String customerId, ConfigStore configStore,
			SaasMessageSender messageSender, DataSourceStoreAdaptor dataStoreAdaptor, NodeStorageAdaptor nodeStorageAdaptor, CustomerIdService customerIdService, NodeIdService nodeIdService) {
		super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
	}

	@Override
	public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
		String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
		String collectorId = null;

		try {
			collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
		} catch (Exception e) {
			logger.error("Failed fetching collector id", e);
			return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
					"Failed retrieving collector Id: " + e.getMessage(), dsConfig.getDataSource(), dpId));
		}

		Map<String, String> kvMap = getKeyValMap(dsConfig, collectorId);
		// The third argument gives false as the default, so an add without a true
		// NSX_CONTROLLER_HOST is rejected.
		boolean isAuto = getBooleanValue(kvMap, "NSX_CONTROLLER_HOST", false);
		if (isAuto) {
			return super.add(dsConfig, userInitiated);
		} else {
			logger.info("Calling ADD on NSX Controller directly is not allowed for customerId: {}, dpId: {}",
					customerId, DPConnectionConfigUtils.generateDataProviderId(dsConfig));
		}
		// Reached only on the rejected path; the result names NSXCONTROLLER rather than the
		// config's own data source.
		return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
				"Direct call not allowed", SupportedDataSourceEnum.NSXCONTROLLER, dpId));
	}

	@Override
	public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
		String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
		String collectorId = null;

		try {
			collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
		} catch (Exception e) {
			logger.error("Failed fetching collector id", e);
			return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
					"Failed retrieving collector Id: " + e.getMessage(), dsConfig.getDataSource(), dpId));
		}

		// addChangedKeys is passed to getKeyValMap for UPDATE and, like kvMap, is used only in the
		// log line; super.update runs whatever the two contain.
		Map<String, Boolean> addChangedKeys = new HashMap<>();
		Map<String, String> kvMap = getKeyValMap(dsConfig, true, addChangedKeys,
				false, DataSourceOperation.UPDATE, collectorId);
		logger.info("NSX Controller config in update. customerId: {}, dpId: {}, kvSize: {}, kvKeys: {}, addChangedKeys: {}",
				customerId, dpId, kvMap.size(), kvMap.keySet(), addChangedKeys);

		return super.update(dsConfig, userInitiated);
	}

	@Override
	public SaasResultList delete(DataSourceConfiguration dsConfig, boolean userInitiated) {
		String collectorId = null;
		String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
		try {
			collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
		} catch (Exception e) {
			logger.error("Failed fetching collector id", e);
			return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
					"Failed retrieving collector Id: " + e.getMessage(), dsConfig.getDataSource(), dpId));
		}

		Map<String, String> kvMap = getKeyValMap(dsConfig, collectorId);
		// Same gate as add: delete is delegated only when NSX_CONTROLLER_HOST reads as true, with
		// false as the default.
		boolean isAuto = getBooleanValue(kvMap, "NSX_CONTROLLER_HOST", false);
		if (isAuto) {
			return super.delete(dsConfig, userInitiated);
		} else {
			logger.info("Calling DELETE on NSX Controller directly is not allowed for customerId: {}, dpId: {}",
					customerId, DPConnectionConfigUtils.generateDataProviderId(dsConfig));
		}
		return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
				"Direct call not allowed", SupportedDataSourceEnum.NSXCONTROLLER, dpId));
	}

	@Override
	protected boolean checkIfCollectorNeedsToBeNotified(SupportedDataSourceEnum dataSource, Map<String, Boolean> addChangedKeys) {
		// Null or empty changes never notify the collector.
		if (NullOrEmpty.isTrue(addChangedKeys)) {
			return false;
		}

		// Entries whose Boolean is true are skipped, and the first false-valued entry for one of
		// the three keys returns true. For example, {NSX_HOST=false} gives true, while
		// {NSX_HOST=true} or {OTHER=false} gives false.
		for (Map.Entry<String, Boolean> entry : addChangedKeys.entrySet()) {
			if (entry.getValue()) {
				continue;
			}
			// Changes to the controller host, password or NSX host require notifying the collector
			boolean notify = "NSX_CONTROLLER_HOST".equals(entry.getKey()) ||
					"NSX_CONTROLLER_PWD".equals(entry.getKey()) ||
					"NSX_HOST".equals(entry.getKey());
			if (notify) {
				return true;
			}
		}

		return false;
	}
}
