/*
 * Converts Fortinet data sources between the entity form and DataSourceConfiguration, with
 * DataSourceConfigConverter doing the shared field work. Each direction builds a fresh target
 * object, tags or prepares it for this source type, and then delegates to the base helper with
 * this converter's key names.
 */
package com.pelvanix.SaasListener.config.datasource.firewall;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.FortinetDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class FortinetDataSourceConfigConverter extends DataSourceConfigConverter {
    /**
     * Kept per instance here rather than static, but it is never reassigned, so both conversions
     * always use the same key names.
     */
    private final ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");

    public FortinetDataSourceConfigConverter(ConfigStore configStore,
                                             CustomerIdService customerIdService,
                                             NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        // The cast throws ClassCastException if a non-Fortinet entity is passed in. A null entity
        // passes the cast and reaches the base helper.
        FortinetDataSource ds = (FortinetDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.FORTINET);
        super.fillDataSourceConfiguration(configuration, connKeys, ds);
        return configuration;
    }

    @Override
    public BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        FortinetDataSource ds = new FortinetDataSource();
        // The credentials object is attached before fillBaseDataSource runs, so the entity is
        // never handed over with a null credentials reference.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);

        super.fillBaseDataSource(customerId, config, connKeys, ds);
        return ds;
    }
}
