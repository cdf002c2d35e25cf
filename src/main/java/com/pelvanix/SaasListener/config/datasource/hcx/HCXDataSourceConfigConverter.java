/*
 * Converts HCX data sources between the entity form and DataSourceConfiguration, using
 * DataSourceConfigConverter for the shared fields. Both directions use one fixed set of
 * HCX-specific key names. Entity building attaches empty password credentials before delegating.
 */
package com.pelvanix.SaasListener.config.datasource.hcx;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.HCXDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class HCXDataSourceConfigConverter extends DataSourceConfigConverter {
    /**
     * Final and per instance, so both directions of a given converter always pass the same three
     * HCX key names.
     */
    private final ConnectionKeys connKeys = new ConnectionKeys("HCX_CONNECTOR_HOST", "HCX_USER", "HCX_PWD");

    public HCXDataSourceConfigConverter(ConfigStore configStore,
                                        CustomerIdService customerIdService,
                                        NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        // The cast fails with ClassCastException for any non-HCX entity. A null entity passes
        // through to the base helper.
        HCXDataSource hcxDataSource = (HCXDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.HCX);
        super.fillDataSourceConfiguration(configuration, connKeys, hcxDataSource);
        return configuration;
    }

    @Override
    public BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        HCXDataSource ds = new HCXDataSource();
        // Attached before fillBaseDataSource, so the base helper never sees a null credentials
        // reference on this entity.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);

        super.fillBaseDataSource(customerId, config, connKeys, ds);
        return ds;
    }
}
