/*
 * Converts Checkpoint firewall data sources between the stored entity form and the RPC-level
 * DataSourceConfiguration, in both directions, by building on DataSourceConfigConverter. The two
 * methods pass the same static ConnectionKeys to the base-class helpers, so both directions use
 * the same three key names. The customer id is forwarded only when building an entity;
 * fromDataSourceEntity ignores it.
 */
package com.pelvanix.SaasListener.config.datasource.firewall;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.CheckpointFirewallDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckpointFirewallDataSourceConfigConverter extends DataSourceConfigConverter {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Static, so every instance of this converter hands the same three key strings to both
     * fillDataSourceConfiguration and fillBaseDataSource.
     */
    private static ConnectionKeys connKeys = new ConnectionKeys("CHECKPOINT_HOST",
                                                                "CHECKPOINT_USER",
                                                                "CHECKPOINT_PWD");

    public CheckpointFirewallDataSourceConfigConverter(ConfigStore configStore,
                                                       CustomerIdService customerIdService,
                                                       NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {
        // The cast throws ClassCastException for any other BaseDataSource subtype, while a null
        // argument passes the cast and is handed on to the base helper unchanged.
        CheckpointFirewallDataSource checkpointFirewallDataSource = (CheckpointFirewallDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        // The CHECKPOINT tag is set before the base helper runs, so the configuration already
        // names its source type when the shared fields are filled in.
        configuration.setDataSource(SupportedDataSourceEnum.CHECKPOINT);
        super.fillDataSourceConfiguration(configuration, connKeys, checkpointFirewallDataSource);
        return configuration;
    }

    @Override
    public CheckpointFirewallDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {
        CheckpointFirewallDataSource ds = new CheckpointFirewallDataSource();
        // An empty PasswordCredentials is attached first, so fillBaseDataSource receives an entity
        // whose credentials reference is already non-null.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);  // ToDo do we need to set cert?
        super.fillBaseDataSource(cid, config, connKeys, ds);
        return ds;
    }
}
