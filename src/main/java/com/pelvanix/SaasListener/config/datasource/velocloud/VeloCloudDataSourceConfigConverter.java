/*
 * Converts a VeloCloud data source entity to a key-value DataSourceConfiguration and back,
 * carrying only the connection settings under HOST, USER and PWD. Both directions hand the work to
 * the parent's fill helpers, and no VeloCloud-specific keys are written or read.
 */
package com.pelvanix.SaasListener.config.datasource.velocloud;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.VeloCloudDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Extends {@link DataSourceConfigConverter} class for velocloud datasource
 */
public class VeloCloudDataSourceConfigConverter extends DataSourceConfigConverter {

    /**
     * Per-instance key names for host, user and password, which the parent helpers read in both
     * directions.
     */
    private final ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    public VeloCloudDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
                                              NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        VeloCloudDataSource veloCloudDataSource = (VeloCloudDataSource) baseDataSource;

        DataSourceConfiguration configuration = new DataSourceConfiguration();
        // The configuration holds the data source type and the connection entries only.
        configuration.setDataSource(SupportedDataSourceEnum.VELOCLOUD);

        // set connection keys into configuration
        super.fillDataSourceConfiguration(configuration, connKeys, veloCloudDataSource);

        return configuration;
    }

    @Override
    public BaseDataSource toDataSourceEntity(int customerId,
                                             DataSourceConfiguration config) {
        VeloCloudDataSource ds = new VeloCloudDataSource();
        // As in the vCenter converter, an empty PasswordCredentials is attached before the parent
        // fills the connection keys from the configuration.
        PasswordCredentials  passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);

        // fill the connection keys from configuration
        super.fillBaseDataSource(customerId, config, connKeys, ds);

        return ds;
    }
}
