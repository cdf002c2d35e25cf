/*
 * Converts an NSXControllerDataSource entity to the RPC DataSourceConfiguration key/value form and
 * back. fromDataSourceEntity writes the controller enable flag and controller password as string
 * pairs, then the base class adds the shared connection values under the key names in connKeys.
 * toDataSourceEntity reads those two keys into a new entity, writes a default nickName into the
 * incoming configuration when none is set, and then lets the base class fill the shared fields
 * from that same configuration.
 */
package com.pelvanix.SaasListener.config.datasource.nsxv;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.NSXControllerDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXControllerDataSourceConfigConverter extends DataSourceConfigConverter {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Host, user and password key names handed to the base class in both directions; being static,
     * one instance serves every converter of this class.
     */
    private static ConnectionKeys connKeys = new ConnectionKeys("NSX_HOST", "NSX_USER", "NSX_PWD");

    public NSXControllerDataSourceConfigConverter(ConfigStore configStore,
                                                  CustomerIdService customerIdService,
                                                  NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {

        // The caller must pass an NSXControllerDataSource; any other BaseDataSource subtype fails
        // here with ClassCastException.
        NSXControllerDataSource controllerDS = (NSXControllerDataSource) baseDataSource;

        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.NSXCONTROLLER);
        // String.valueOf gives "true" or "false", the same text Boolean.valueOf turns back into
        // the flag in toDataSourceEntity.
        configuration.addToKeyValueList(new KeyValue("ENABLE_NSX_CONTROLLER", String.valueOf(controllerDS.isNsxControllerEnabled())));
        configuration.addToKeyValueList(new KeyValue("NSX_CONTROLLER_PWD", controllerDS.getNsxControllerPassword()));

        super.fillDataSourceConfiguration(configuration, connKeys, controllerDS);

        return configuration;
    }

    @Override
    public NSXControllerDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {

        NSXControllerDataSource ds = new NSXControllerDataSource();
        // An empty PasswordCredentials is attached first so the entity already holds credentials
        // when fillBaseDataSource runs.
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);
        for (KeyValue kv : config.getKeyValueList()) {
            String k = kv.getKey();
            // Keys other than these two cases are ignored here; the connection keys reach
            // fillBaseDataSource through connKeys. Boolean.valueOf yields true only for "true" in
            // any letter case, so a null or other value gives false.
            switch (k) {
                case "ENABLE_NSX_CONTROLLER": {
                    ds.setNsxControllerEnabled(Boolean.valueOf(kv.getValue()));
                    break;
                }
                case "NSX_CONTROLLER_PWD": {
                    ds.setNsxControllerPassword(kv.getValue());
                    break;
                }
            }
        }

        // If no display name is set, give this a default name
        String name = DPConnectionConfigUtils.getDPValue(config, "nickName");
        if (NullOrEmpty.isTrue(name)) {
            // The default is written into config itself, ahead of fillBaseDataSource, which
            // receives that same config.
            DPConnectionConfigUtils.setDPValue(config, "nickName",
                    "NSXV-Controller", false);
        }
        super.fillBaseDataSource(customerId, config, connKeys, ds);

        return ds;
    }
}
