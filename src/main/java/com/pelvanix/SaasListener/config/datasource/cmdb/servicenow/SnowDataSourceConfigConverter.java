/*
 * Converts a ServiceNow data source entity to and from a key/value DataSourceConfiguration. It
 * handles the graph configuration and its customised flag itself. The base class handles the
 * shared fields, using the HOST/USER/PWD connection keys. Both directions use the same key names,
 * so a configuration produced by fromDataSourceEntity is read back by toDataSourceEntity.
 */
package com.pelvanix.SaasListener.config.datasource.cmdb.servicenow;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.ServiceNowDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class SnowDataSourceConfigConverter extends DataSourceConfigConverter {

	 /**
	  * Key names for URL, user and password, passed to both base-class helpers so the written and
	  * the parsed entries line up.
	  */
	 public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");
	 
	public SnowDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
			NodeIdService nodeIdService) {
		super(configStore, customerIdService, nodeIdService);
	}

	@Override
	public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
		// A caller passing any other BaseDataSource subtype gets a ClassCastException here.
		ServiceNowDataSource serviceNowDataSource = (ServiceNowDataSource)baseDataSource;
		DataSourceConfiguration configuration = new DataSourceConfiguration();
		configuration.setDataSource(SupportedDataSourceEnum.SERVICENOW);
		configuration.addToKeyValueList(new KeyValue("graph_config", serviceNowDataSource.getGraphConfiguration()));
		// The flag is stored as "true" or "false", matching what Boolean.parseBoolean expects on
		// the way back.
		configuration.addToKeyValueList(new KeyValue("is_graph_config_customized", String.valueOf(serviceNowDataSource.getCustomisedGraphConfig())));
		// The base class appends the shared entries after the two graph entries already in the
		// list.
		super.fillDataSourceConfiguration(configuration, connKeys, serviceNowDataSource);
	    
	    return configuration;
	}

	@Override
	public BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
		ServiceNowDataSource serviceNowDataSource = new ServiceNowDataSource();
		PasswordCredentials passwordCredentials = new PasswordCredentials();
		// Credentials are attached up front, so populateCredentials fills this object rather than
		// creating another.
		serviceNowDataSource.setCredentials(passwordCredentials);
		String graphConfig = null;
		boolean isCustomisedGraphConfig = false;
		
		// When a key is repeated, the last entry wins. Keys not matched here are left to
		// fillBaseDataSource.
		for(KeyValue property : config.getKeyValueList()){
			if(property.getKey().equals("graph_config")){
				graphConfig = property.getValue();
			}
			else if(property.getKey().equals("is_graph_config_customized")){
				// Any value other than "true" (case-insensitive) yields false.
				isCustomisedGraphConfig = Boolean.parseBoolean(property.getValue());
			}
			
		}
		// A graph config is kept only when the flag is true. For example, graph_config="{...}"
		// with is_graph_config_customized="false" leaves the entity's graph configuration unset.
		if(isCustomisedGraphConfig && graphConfig != null){
			serviceNowDataSource.setGraphConfiguration(graphConfig);
		}
		
		serviceNowDataSource.setCustomisedGraphConfig(isCustomisedGraphConfig);
		
		super.fillBaseDataSource(customerId, config , connKeys, serviceNowDataSource);
		
	    return serviceNowDataSource;
	}

}
