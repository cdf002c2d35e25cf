/*
 * Converts an Azure data source between its entity form and the key/value DataSourceConfiguration,
 * tagged AZURE. Tenant, client, secret, flow flag and subscription are copied under fixed key
 * names. Both directions then call the inherited base helpers with null in place of
 * ConnectionKeys. The key names written in fromDataSourceEntity must match those read in
 * toDataSourceEntity for a round trip to preserve these fields.
 */
package com.pelvanix.SaasListener.config.datasource.cloud;

import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.AzureDataSource;
import com.pelvanix.model.vrni.datasource.core.AzureCredentials;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class AzureDataSourceConfigConverter extends DataSourceConfigConverter {

    public AzureDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
            NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {
        // Callers must pass an AzureDataSource, otherwise this cast throws ClassCastException.
        AzureDataSource azureDS = (AzureDataSource) baseDataSource;
        DataSourceConfiguration config = new DataSourceConfiguration();
        config.setDataSource(SupportedDataSourceEnum.AZURE);
        // Store the fields.
        AzureCredentials credentials = azureDS.getCredentials();
        // The entity must already carry credentials; a null from getCredentials makes these reads
        // throw NullPointerException.
        config.addToKeyValueList(new KeyValue("azureTenant", credentials.getAzureTenant()));
        config.addToKeyValueList(new KeyValue("azureClient", credentials.getAzureClient()));
        config.addToKeyValueList(new KeyValue("secretKey", credentials.getAzureKey()));
        config.addToKeyValueList(new KeyValue("ENABLE_FLOWS", String.valueOf(azureDS.isFlowEnabled())));
        // After this, the base helper is called with null connection keys, so Azure carries no
        // named URL/user/password keys of its own.
        config.addToKeyValueList(new KeyValue("azureSubscription", azureDS.getAzureSubscription()));

        // Fill base data source parameters.
        super.fillDataSourceConfiguration(config, null, azureDS);
        return config;
    }

    @Override
    public AzureDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {
        AzureDataSource azureDS = new AzureDataSource();
        AzureCredentials credentials = new AzureCredentials();
        // Unlike the other keys, the tenant is read with getDPValue rather than getValue.
        credentials.setAzureTenant(DPConnectionConfigUtils.getDPValue(config, "azureTenant"));
        credentials.setAzureClient(DPConnectionConfigUtils.getValue(config, "azureClient"));
        credentials.setAzureKey(DPConnectionConfigUtils.getValue(config, "secretKey"));
        // Boolean.valueOf turns a missing or non-"true" value into false, so flows stay off unless
        // the key says "true" ignoring case.
        boolean isFlowEnabled = Boolean.valueOf(DPConnectionConfigUtils.getValue(config, "ENABLE_FLOWS"));
        azureDS.setFlowEnabled(isFlowEnabled);

        // Store the credentials
        azureDS.setCredentials(credentials);
        // Credentials are attached before the base fill, and the subscription is copied as-is, so
        // a missing key leaves it as whatever getValue returned.
        azureDS.setAzureSubscription(DPConnectionConfigUtils.getValue(config, "azureSubscription"));
        // Fill base data source parameters.
        super.fillBaseDataSource(cid, config, null, azureDS);
        return azureDS;
    }
}
