/*
 * Converts HP Virtual Connect manager data sources between the entity form and
 * DataSourceConfiguration, delegating shared field work to DataSourceConfigConverter. It has the
 * same shape as the OneView converter, with the same generic key names. It differs only in the
 * entity class and the HPVIRTUALCONNECT tag.
 */
package com.pelvanix.SaasListener.config.datasource.hp;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.HPVCManagerDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPVCManagerDataSourceConfigConverter extends DataSourceConfigConverter {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Public and static, so every instance of this converter, and any outside reader, shares one
     * key set.
     */
    public static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");

    public HPVCManagerDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {
        // The cast rejects other subtypes with ClassCastException, while a null entity is passed
        // on to the base helper.
        HPVCManagerDataSource dataSource = (HPVCManagerDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.HPVIRTUALCONNECT);
        super.fillDataSourceConfiguration(configuration, connKeys, dataSource);

        return configuration;
    }

    @Override
    public HPVCManagerDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {
        HPVCManagerDataSource ds = new HPVCManagerDataSource();
        // Attaching empty credentials first means fillBaseDataSource always receives an entity
        // whose credentials reference is non-null.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);
        super.fillBaseDataSource(cid, config, connKeys, ds);
        return ds;
    }
}
