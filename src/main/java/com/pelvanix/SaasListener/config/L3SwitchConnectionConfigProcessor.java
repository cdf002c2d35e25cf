/*
 * Lets L3 switch data sources reuse the generic connection processing, changing only the decision
 * whether an update can be applied to the data provider without restarting it.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Map;

public class L3SwitchConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {
	public L3SwitchConnectionConfigProcessor(String customerId, ConfigStore configStore,
			SaasMessageSender messageSender, DataSourceStoreAdaptor dataStoreAdaptor, NodeStorageAdaptor nodeStorageAdaptor, CustomerIdService customerIdService, NodeIdService nodeIdService) {
		super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
	}

	@Override
	protected boolean updateDPWithoutRestart(SupportedDataSourceEnum dataSource, Map<String, Boolean> addChangedKeys) {
		// No changed keys gives false. A certificate key, a thumbprint key or the skip-validation
		// flag also gives false whatever its Boolean value, because only key presence is checked.
		// For example, {port=true} returns true and {thumb.print=false} returns false.
		if(NullOrEmpty.isTrue(addChangedKeys)) {
			return false;
		}

		// Certificate related changes cannot be applied without a restart
		if (addChangedKeys.containsKey("certificate") || addChangedKeys.containsKey("thumb.print") || 
				 addChangedKeys.containsKey("new.certificate") || addChangedKeys.containsKey("new.thumb.print") ||
				 addChangedKeys.containsKey("skip.certificate.validation")) {
			return false;
		}

		return true;
	}
}
