/*
 * Converts between MellanoxDataSource entities and DataSourceConfiguration messages. The message
 * goes out as a generic switch with a DS_SUB_TYPE entry of MELLANOX, not as a type of its own.
 * SNMP settings are added only when present, and the inherited helpers handle the shared fields
 * using the HOST, USER and PWD key names. The reverse direction does not read DS_SUB_TYPE, because
 * choosing this converter already fixes the entity type.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.MellanoxDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class MellanoxDataSourceConfigConverter extends
		BaseSwitchDataSourceConfigConverter {

	public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER",
			"PWD");

	public MellanoxDataSourceConfigConverter(ConfigStore configStore,
			CustomerIdService customerIdService, NodeIdService nodeIdService) {
		super(configStore, customerIdService, nodeIdService);
	}

	@Override
	public DataSourceConfiguration fromDataSourceEntity(int customerId,
			BaseDataSource baseDataSource) {
		MellanoxDataSource dataSource = (MellanoxDataSource) baseDataSource;

		DataSourceConfiguration configuration = new DataSourceConfiguration();
		// Mellanox has no enum value of its own, so the subtype entry is what tells it apart from
		// other generic switches such as UANI.
		configuration.dataSource = SupportedDataSourceEnum.GENERICSWITCH;
		configuration.addToKeyValueList(new KeyValue("DS_SUB_TYPE", "MELLANOX"));

		SNMPConfig snmpConfig = dataSource.getSnmpConfig();
		if (null != snmpConfig) {
			updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig,
					configuration);
		}

		fillDataSourceConfiguration(configuration, connKeys, dataSource);

		return configuration;
	}

	@Override
	public MellanoxDataSource toDataSourceEntity(int customerId,
			DataSourceConfiguration config) {
		MellanoxDataSource dataSource = new MellanoxDataSource();
		
		// A new empty credentials object is attached before the inherited fill step, which
		// receives the entity with it already in place.
		PasswordCredentials passwordCredentials = new PasswordCredentials();
		dataSource.setCredentials(passwordCredentials);

		SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
		dataSource.setSnmpConfig(snmpConfig);

		fillBaseDataSource(customerId, config, connKeys, dataSource);

		return dataSource;
	}
}
