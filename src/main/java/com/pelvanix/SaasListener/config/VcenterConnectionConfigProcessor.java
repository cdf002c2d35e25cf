/*
 * Extends the generic connection processor so that a vCenter data provider also brings up a
 * FLOWVDS data provider on the same collector. After a successful add, start or update, it starts
 * the existing FLOWVDS config if messageSender returns one, and otherwise asks the FLOWVDS
 * processor to add one. It also decides which changed keys can be applied without a restart. It
 * removes the DVS override and IPFIX keys through the removeKeys hook. It turns an empty DVS
 * listing into an error result.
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
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Map;

public class VcenterConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {
	/**
	 * Command whose result executeCommand inspects to detect that no DVS is available.
	 */
	public static final String ALL_DVS_INFO_CMD = "alldvsinfobrief";

	public VcenterConnectionConfigProcessor(String customerId, ConfigStore configStore, SaasMessageSender messageSender,
			DataSourceStoreAdaptor dataStoreAdaptor, NodeStorageAdaptor nodeStorageAdaptor,
			CustomerIdService customerIdService, NodeIdService nodeIdService) {
		super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService,
				nodeIdService);
	}

	@Override
	public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
		// The FLOWVDS step runs only after the vCenter result exists, because it reads that
		// result's first entry to decide whether to proceed.
		SaasResultList resultList = super.add(dsConfig, userInitiated);
		addOrStartFlowVDS(dsConfig, userInitiated, resultList);
		return resultList;
	}

	@Override
	public SaasResultList start(DataSourceConfiguration dsConfig, boolean userInitiated) {
		SaasResultList resultList = super.start(dsConfig, userInitiated);
		addOrStartFlowVDS(dsConfig, userInitiated, resultList);
		return resultList;
	}

	@Override
	public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
		SaasResultList resultList = super.update(dsConfig, userInitiated);
		addOrStartFlowVDS(dsConfig, userInitiated, resultList);
		return resultList;
	}

	/**
	 * Throws a RuntimeException if anything in the FLOWVDS step fails, including an empty
	 * resultList, which makes get(0) throw. The vCenter result has already been produced by then
	 * but is not returned to the caller.
	 */
	private void addOrStartFlowVDS(DataSourceConfiguration dsConfig, boolean userInitiated, SaasResultList resultList) {
		try {
			// No need to add/start VDS if vcenter add/start failed
			if (resultList.getResultList().get(0).getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
				// vcenter DP succeeded, so add or start the flow vds DP on the same collector
				DPConnectionConfigProcessor vdsProcessor = DPConnectionConfigProcessorFactory.getProcessor(
						SupportedDataSourceEnum.FLOWVDS, customerId, configStore, messageSender, configStoreAdapter,
						nodeStorageAdaptor, customerIdService, nodeIdService);

				// The collector is resolved from the vCenter config, so FLOWVDS lands on the
				// collector that serves this vCenter.
				String collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
				DataSourceConfiguration vdsConfig = messageSender.getFlowVdsConfig(customerId, collectorId);

				// A non-null config from messageSender means FLOWVDS already exists on this
				// collector, so it is started rather than added again.
				if (vdsConfig != null) {
					logger.info("Starting FLOWVDS DP on collector {}", collectorId);
					vdsProcessor.start(vdsConfig, userInitiated);
				} else {
					logger.info("Adding FLOWVDS DP on collector {}", collectorId);
					// Passes the vCenter config itself, from which the FLOWVDS processor resolves
					// the collector.
					vdsProcessor.add(dsConfig, userInitiated);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to add/start FLOWVDS DP.");
			throw new RuntimeException(e);
		}
	}

	@Override
	protected boolean updateDPWithoutRestart(SupportedDataSourceEnum dataSource, Map<String, Boolean> addChangedKeys) {
		// Applies only to VCENTER, and only when NullOrEmpty does not flag the map; every other
		// case answers false, so a restart is needed.
		if (!NullOrEmpty.isTrue(addChangedKeys) && SupportedDataSourceEnum.VCENTER == dataSource) {
			boolean notify = false;
			// Entries with a true value and the four meta keys are skipped. Any other key that is
			// not an IPFIX key returns false at once. For example, {notes=false, k=false} returns
			// true only if k is an IPFIX key.
			for (Map.Entry<String, Boolean> entry : addChangedKeys.entrySet()) {
				// only changes of IPFIX keys can be processed without restart; meta keys are ignored
				if (entry.getValue() || "lastModifiedTimestamp".equalsIgnoreCase(entry.getKey())
						|| "notes".equalsIgnoreCase(entry.getKey())
						|| "ENCRYPTED_CONFIG".equalsIgnoreCase(entry.getKey())
						|| "restrictions".equalsIgnoreCase(entry.getKey())) {
					continue;
				}
				notify = DataSourceConfigurationHelper.isVDSIpfixConfigKey(entry.getKey());
				if (!notify) {
					return false;
				}
			}
			// If every entry was skipped, notify stays false, so a change limited to meta keys
			// still answers false.
			return notify;
		}
		return false;
	}

	@Override
	protected void removeKeys(DataSourceConfiguration dsConfig) {
		DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "OVERRIDE_DVS");
		DPConnectionConfigUtils.removeIpfixKeysIfDisabled(dsConfig);
	}

	@Override
	public ExecuteCommandResult executeCommand(String command, boolean onDP, DataSourceConfiguration dsConfig,
			boolean userInitiated) {
		ExecuteCommandResult executeCommandResult = super.executeCommand(command, onDP, dsConfig, userInitiated);
		if (ALL_DVS_INFO_CMD.equals(command) && executeCommandResult.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()) {
			String result = executeCommandResult.getResult();
			// Any "[]" anywhere in the result triggers the error, not only a whole-body empty
			// list. For example, "[]" or a payload containing an empty nested array becomes
			// NO_DVS_AVAILABLE.
			if (NullOrEmpty.isTrue(result) || result.contains("[]")) {
				executeCommandResult.setErrorCode(ERROR_CODE.NO_DVS_AVAILABLE.getValue());
				// The details string is a message key, not display text.
				executeCommandResult.setErrorDetails(
						"com.pelvanix.SaasListener.config.VcenterConnectionConfigProcessor.iPFIXCannotBeEnabledSince");
				logger.info("IPFIX cannot be enabled since no DVS found, as result: {}", result);
			}
		}
		return executeCommandResult;
	}
}
