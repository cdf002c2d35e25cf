/*
 * Converts a NetOpa data source entity to and from a DataSourceConfiguration, using no
 * type-specific keys. Only the shared fields are mapped, by the base class, with the HOST, USER
 * and PWD connection keys. On the way in, a missing or empty nickName is filled with the NETOPA
 * enum name before the base fill reads the configuration.
 */
package com.pelvanix.SaasListener.config.datasource.netopa;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.NetOpaDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class NetOpaDataSourceConfigConverter extends DataSourceConfigConverter {

    private final ConnectionKeys connKeys;
    {
        connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    }

    public NetOpaDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
                                           NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        // The cast requires a NetOpaDataSource; any other subtype throws ClassCastException.
        NetOpaDataSource ds = (NetOpaDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.NETOPA);
        super.fillDataSourceConfiguration(configuration, connKeys, ds);
        return configuration;
    }

    @Override
    public BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        NetOpaDataSource ds = new NetOpaDataSource();
        PasswordCredentials credentials = new PasswordCredentials();
        ds.setCredentials(credentials);
        // Example: a config with no nickName, or an empty one, gets nickName set to NETOPA in the
        // config passed in, and the base fill that follows reads that value. A non-empty nickname
        // is kept.
        String nickName = DPConnectionConfigUtils.getDPValue(config,"nickName");
        if (NullOrEmpty.isTrue(nickName)) {
            DPConnectionConfigUtils.setDPValue(config, "nickName", SupportedDataSourceEnum.NETOPA.name(), false);
        }
        super.fillBaseDataSource(customerId, config, connKeys, ds);

        return ds;
    }
}
