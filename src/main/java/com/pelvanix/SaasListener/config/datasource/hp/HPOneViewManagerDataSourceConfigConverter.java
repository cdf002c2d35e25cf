/*
 * Converts HPE OneView manager data sources between the entity form and DataSourceConfiguration on
 * top of DataSourceConfigConverter. It uses generic HOST, USER and PWD key names, tags
 * configurations as HPONEVIEW, and attaches empty password credentials when building an entity.
 */
package com.pelvanix.SaasListener.config.datasource.hp;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.HPOneViewManagerDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class HPOneViewManagerDataSourceConfigConverter extends DataSourceConfigConverter {
    /**
     * Public and static, so code outside this class can read the same key set that both
     * conversions pass to the base helpers.
     */
    public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");

    public HPOneViewManagerDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {
        // A non-OneView entity fails this cast with ClassCastException, and the customer id is not
        // used in this direction.
        HPOneViewManagerDataSource dataSource = (HPOneViewManagerDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.HPONEVIEW);
        super.fillDataSourceConfiguration(configuration, connKeys, dataSource);

        return configuration;
    }

    @Override
    public HPOneViewManagerDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {
        HPOneViewManagerDataSource ds = new HPOneViewManagerDataSource();
        // The credentials object is in place before the base helper runs, so the entity handed to
        // it is never missing one.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);
        super.fillBaseDataSource(cid, config, connKeys, ds);
        return ds;
    }
}
