/*
 * Converts between UCSManagerDataSource entities and DataSourceConfiguration messages tagged
 * CISCOUCS. It extends the switch base converter from the switches package to reuse its SNMP
 * helpers. SNMP settings are written to the message only when the entity has them. On the way
 * back, the SNMP config from getSnmpConfig is set on the new entity before the inherited fill step
 * runs.
 */
package com.pelvanix.SaasListener.config.datasource.ucs;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.switches.BaseSwitchDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.UCSManagerDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.model.vrni.datasource.core.SNMPConfig;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UCSManagerDataSourceConfigConverter extends BaseSwitchDataSourceConfigConverter {

  private Logger logger = LoggerFactory.getLogger(this.getClass() );

  /**
   * Shared by both directions, so messages built by fromDataSourceEntity use the same key names
   * that toDataSourceEntity is given.
   */
  private static ConnectionKeys connKeys = new ConnectionKeys("UCS_URL", "UCS_USER", "UCS_PWD");

  public UCSManagerDataSourceConfigConverter(
      ConfigStore configStore,
      CustomerIdService customerIdService,
      NodeIdService nodeIdService) {
    super(configStore, customerIdService, nodeIdService);
  }

  @Override
  public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
    UCSManagerDataSource ucsManagerDataSource = (UCSManagerDataSource)baseDataSource;
    
    DataSourceConfiguration configuration = new DataSourceConfiguration();
    configuration.setDataSource(SupportedDataSourceEnum.CISCOUCS);

    SNMPConfig snmpConfig = ucsManagerDataSource.getSnmpConfig();
    // A null SNMP config skips the update, and the message then carries no SNMP settings.
    if (null != snmpConfig)  {
        this.updateSnmpConfig(customerId, baseDataSource.getUrl(), snmpConfig, configuration);
    }

    super.fillDataSourceConfiguration(configuration, connKeys, ucsManagerDataSource);

    return configuration;
  }

  @Override
  public UCSManagerDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
    // Credentials and SNMP settings are attached before the base fields are filled.
    UCSManagerDataSource ds = new UCSManagerDataSource();
    
    PasswordCredentials passwordCredentials = new PasswordCredentials();
    ds.setCredentials(passwordCredentials);

    SNMPConfig snmpConfig = getSnmpConfig(customerId, config);
    ds.setSnmpConfig(snmpConfig);

  super.fillBaseDataSource(customerId, config, connKeys, ds);
  return ds;
  }
}
