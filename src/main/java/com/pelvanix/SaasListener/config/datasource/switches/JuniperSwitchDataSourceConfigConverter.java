/*
 * Converts between the stored JuniperSwitchDataSource entity and the DataSourceConfiguration
 * key-value message, in both directions. fromDataSourceEntity tags the message as JUNIPERSWITCH
 * and adds SNMP settings only when the entity has them. It then hands the shared fields to the
 * inherited fill step. toDataSourceEntity builds a new entity, attaches empty password credentials
 * and the SNMP settings, then lets the inherited step fill the base fields. Both directions use
 * the same connKeys, so the key names match on the way out and on the way back.
 */
package com.pelvanix.SaasListener.config.datasource.switches;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.JuniperSwitchDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JuniperSwitchDataSourceConfigConverter extends
		BaseSwitchDataSourceConfigConverter {

	/**
	 * Key names HOST, USER and PWD, handed to both inherited fill steps so that the connection
	 * fields map to the same keys in each direction.
	 */
	public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER",
			"PWD");

	private Logger logger = LoggerFactory.getLogger(getClass());

	public JuniperSwitchDataSourceConfigConverter(ConfigStore configStore,
			CustomerIdService customerIdService, NodeIdService nodeIdService) {
		super(configStore, customerIdService, nodeIdService);
	}

	@Override
	public DataSourceConfiguration fromDataSourceEntity(int customerId,
			BaseDataSource baseDataSource) {
		// Throws ClassCastException if given any other data source type.
		JuniperSwitchDataSource juniperSwitchDataSource = (JuniperSwitchDataSource) baseDataSource;

		DataSourceConfiguration configuration = new DataSourceConfiguration();
		configuration.setDataSource(SupportedDataSourceEnum.JUNIPERSWITCH);

		SNMPConfig snmpConfig = juniperSwitchDataSource.getSnmpConfig();
		if (null != snmpConfig) {
			updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig,
					configuration);
		}

		super.fillDataSourceConfiguration(configuration, connKeys,
				juniperSwitchDataSource);
		return configuration;
	}

	@Override
	public JuniperSwitchDataSource toDataSourceEntity(int customerId,
			DataSourceConfiguration config) {
		JuniperSwitchDataSource juniperSwitchDataSource = new JuniperSwitchDataSource();

		PasswordCredentials passwordCredentials = new PasswordCredentials();
		juniperSwitchDataSource.setCredentials(passwordCredentials);

		SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
		juniperSwitchDataSource.setSnmpConfig(snmpConfig);
		
		super.fillBaseDataSource(customerId, config, connKeys, juniperSwitchDataSource);
		
		return juniperSwitchDataSource;
	}
}
