/*
 * Converts between UANIDataSource entities and DataSourceConfiguration messages, sending them as a
 * generic switch tagged with DS_SUB_TYPE UANI. The inherited helpers handle the shared host, user
 * and password fields and the optional SNMP settings. A UANI source also carries a file path and a
 * file name. These go out as DS_FILE_PATH and DS_FILE_NAME entries and are read back from the same
 * keys.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.UANIDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class UANIDataSourceConfigConverter extends
		BaseSwitchDataSourceConfigConverter {

	public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER",
			"PWD");

	public UANIDataSourceConfigConverter(ConfigStore configStore,
			CustomerIdService customerIdService, NodeIdService nodeIdService) {
		super(configStore, customerIdService, nodeIdService);
	}

	@Override
	public DataSourceConfiguration fromDataSourceEntity(int customerId,
			BaseDataSource baseDataSource) {
		UANIDataSource dataSource = (UANIDataSource) baseDataSource;

		DataSourceConfiguration configuration = new DataSourceConfiguration();
		configuration.dataSource = SupportedDataSourceEnum.GENERICSWITCH;
		configuration.addToKeyValueList(new KeyValue("DS_SUB_TYPE", "UANI"));

		SNMPConfig snmpConfig = dataSource.getSnmpConfig();
		if (null != snmpConfig) {
			updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig,
					configuration);
		}

		fillDataSourceConfiguration(configuration, connKeys, dataSource);

		// The file entries are added after the inherited fill step, and their values are taken
		// from the entity as they are, null included.
		configuration.addToKeyValueList(new KeyValue("DS_FILE_PATH", dataSource
				.getDsFilePath()));
		configuration.addToKeyValueList(new KeyValue("DS_FILE_NAME", dataSource
				.getDsFileName()));

		return configuration;
	}

	@Override
	public UANIDataSource toDataSourceEntity(int customerId,
			DataSourceConfiguration config) {
		// File path and file name stay unset by this method when the message has no matching
		// entry.
		UANIDataSource dataSource = new UANIDataSource();

		PasswordCredentials passwordCredentials = new PasswordCredentials();
		dataSource.setCredentials(passwordCredentials);
		
		SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
		dataSource.setSnmpConfig(snmpConfig);

		super.fillBaseDataSource(customerId, config, connKeys, dataSource);

		// Scans every entry and skips keys other than the two file keys. If a file key appears
		// more than once, the last value wins. A null key would make the String switch throw
		// NullPointerException.
		for (KeyValue kv : config.getKeyValueList()) {
			String k = kv.getKey();

			switch (k) {
			case "DS_FILE_PATH":
				dataSource.setDsFilePath(kv.getValue());
				break;
			case "DS_FILE_NAME":
				dataSource.setDsFileName(kv.getValue());
				break;
			}
		}

		return dataSource;
	}
}
