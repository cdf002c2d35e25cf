/*
 * Converts between CiscoUCSFIDataSource entities and DataSourceConfiguration messages tagged
 * CISCOUCSFI. Unlike the switch converters, it extends DataSourceConfigConverter directly and
 * handles no SNMP settings. Each direction only creates the target object and passes the shared
 * fields to the inherited fill step. When building the entity, it attaches the credentials first.
 */
package com.pelvanix.SaasListener.config.datasource.ucs;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.CiscoUCSFIDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUCSFIDataSourceConfigConverter extends DataSourceConfigConverter {

  private Logger logger = LoggerFactory.getLogger(this.getClass() );

  /**
   * UCSFI-prefixed key names, distinct from the plain HOST, USER and PWD of the switch converters.
   * Both directions use them, so a message produced here is read back with the same keys.
   */
  private static ConnectionKeys connKeys = new ConnectionKeys("UCSFI_HOST","UCSFI_USER","UCSFI_PWD");

  public CiscoUCSFIDataSourceConfigConverter(ConfigStore configStore,
      CustomerIdService customerIdService, NodeIdService nodeIdService) {
    super(configStore, customerIdService, nodeIdService);
  }


  @Override
  public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
    // Throws ClassCastException for any other data source type.
    CiscoUCSFIDataSource ciscoUCSFIDataSource = (CiscoUCSFIDataSource)baseDataSource;

    DataSourceConfiguration configuration = new DataSourceConfiguration();
    configuration.setDataSource(SupportedDataSourceEnum.CISCOUCSFI);

    super.fillDataSourceConfiguration(configuration, connKeys, ciscoUCSFIDataSource);
    
    return configuration;
  }

  @Override
  public CiscoUCSFIDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
    CiscoUCSFIDataSource ds = new CiscoUCSFIDataSource();
    
    PasswordCredentials passwordCredentials = new PasswordCredentials();
    ds.setCredentials(passwordCredentials);
    
    super.fillBaseDataSource(customerId, config, connKeys, ds);

    return ds;
  }
}
