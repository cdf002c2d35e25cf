/*
 * Handles Log Insight data sources through the generic processor, preparing webhook settings
 * first. Add, update and start each resolve the collector id and attach webhook keys for the alert
 * path before delegating. Add then copies the configured webhook endpoint into the first
 * successful result. The command, validation and connectivity overrides delegate unchanged.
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
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.storage.config.ConfigStore;

public class LogInsightConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

	public LogInsightConnectionConfigProcessor(String customerId, ConfigStore configStore,
			SaasMessageSender messageSender, DataSourceStoreAdaptor dataStoreAdaptor, NodeStorageAdaptor nodeStorageAdaptor, CustomerIdService customerIdService, NodeIdService nodeIdService) {
		super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
	}


	@Override
	public ExecuteCommandResult executeCommand(String command, boolean onDP, DataSourceConfiguration dsConfig, boolean userInitiated) {
		return super.executeCommand(command, onDP, dsConfig, userInitiated);
	}

	@Override
	public SaasResultList validate(DataSourceConfiguration dsConfig, boolean userInitiated) {
		return super.validate(dsConfig, userInitiated);
	}

	@Override
	public SaasResultList validateConnectivity(DataSourceConfiguration dsConfig, boolean userInitiated) {
		return super.validateConnectivity(dsConfig, userInitiated);
	}

	@Override
	public SaasResultList add(DataSourceConfiguration newDSConfig, boolean userInitiated) {
		// The id is computed before the lookup so that a failure result can still name the data
		// provider.
		String dpId = DPConnectionConfigUtils.generateDataProviderId(newDSConfig);

		String collectorId = null;
		try {
			collectorId = SaasUtilities.getCollectorId(newDSConfig, customerId, kvStore);
			// Webhook keys are built from this data provider id, the collector id and the alert
			// path. An exception from either the lookup or addWebhookKeys ends the call with one
			// FAILED result, and super.add is not reached.
			this.addWebhookKeys(newDSConfig, dpId, collectorId, "/webhooks/loginsight/alert");
		} catch (Exception e) {
			logger.error("Failed fetching collector id", e);
			return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
					"Failed retrieving collector Id: " + e.getMessage(), newDSConfig.getDataSource(), dpId));
		}

		SaasResultList out = super.add(newDSConfig, userInitiated);

		// WEBHOOK_ENDPOINT from configuration is set as part of
		// ERROR_DETAILS of the first successful result
		for (SaasResult sr : out.getResultList()) {
			// Only the first SUCCEEDED result is touched: failures are skipped, and the loop stops
			// at the first success even if WEBHOOK_ENDPOINT is absent, which leaves that result's
			// details unchanged. With results FAILED, SUCCEEDED, SUCCEEDED, only the second gets
			// the endpoint.
			if (sr.getErrorCode() != ERROR_CODE.SUCCEEDED.getValue()) {
				continue;
			}
			KeyValue kv = getValueFor("WEBHOOK_ENDPOINT", newDSConfig.getKeyValueList());
			if (kv != null) {
				sr.setErrorDetails(kv.getValue());
			}
			break;
		}

		return out;
	}

	@Override
	public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
		String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
		String collectorId = null;
		try {
			collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
			// Webhook keys are attached again on update, so the delegated update carries them too;
			// an error returns FAILED without calling super.update.
			this.addWebhookKeys(dsConfig, dpId, collectorId, "/webhooks/loginsight/alert");
		} catch (Exception e) {
			logger.error("Failed fetching collector id", e);
			return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
					"Failed retrieving collector Id: " + e.getMessage(), dsConfig.getDataSource(), dpId));
		}

		return super.update(dsConfig, userInitiated);
	}

	@Override
	public SaasResultList start(DataSourceConfiguration dsConfig, boolean userInitiated) {
		String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
		String collectorId = null;
		try {
			collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore);
			// Start repeats the same preparation, so a data provider is started with webhook keys
			// for its current collector.
			this.addWebhookKeys(dsConfig, dpId, collectorId, "/webhooks/loginsight/alert");
		} catch (Exception e) {
			logger.error("Failed fetching collector id", e);
			return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
					"Failed retrieving collector Id: " + e.getMessage(), dsConfig.getDataSource(), dpId));
		}

		return super.start(dsConfig, userInitiated);
	}




}
