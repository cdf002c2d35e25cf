/*
 * Converts Palo Alto firewall data sources between the entity form and DataSourceConfiguration,
 * delegating field copying to DataSourceConfigConverter. Unlike the other firewall converters, its
 * first connection key is "PAN_URL" rather than a host key. Both directions share that static key
 * set, so reading and writing use matching names.
 */
package com.pelvanix.SaasListener.config.datasource.firewall;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.PanFirewallDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanFirewallDataSourceConfigConverter extends DataSourceConfigConverter {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The first key is a URL name, not a host name, and it is passed unchanged to both base
     * helpers.
     */
    private static ConnectionKeys connKeys = new ConnectionKeys("PAN_URL",
                                                                "PAN_USER",
                                                                "PAN_PWD");

    public PanFirewallDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {
        // A wrong subtype fails here with ClassCastException before any configuration is built.
        PanFirewallDataSource panFirewallDataSource = (PanFirewallDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        // The PAN tag is set first, so the base helper fills a configuration whose type is already
        // fixed.
        configuration.setDataSource(SupportedDataSourceEnum.PAN);
        super.fillDataSourceConfiguration(configuration, connKeys, panFirewallDataSource);
        return configuration;
    }

    @Override
    public PanFirewallDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {
        PanFirewallDataSource ds = new PanFirewallDataSource();
        // The base helper is given an entity whose credentials are already present, though still
        // empty.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);  // ToDo do we need to set cert?
        super.fillBaseDataSource(cid, config, connKeys, ds);
        return ds;
    }
}
