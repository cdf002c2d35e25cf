/*
 * Converts an NSXEdgeDataSource entity to the RPC DataSourceConfiguration key/value form and back.
 * Going out, the auto-edges flag, edge id and NSX URL become string pairs before the base class
 * adds connection values under the Edge_ key names. Coming in, those three keys are read into a
 * new entity, the edge id is remembered to build a default nickName in the configuration when none
 * is set, and only then does the base class fill the shared fields from that configuration.
 */
package com.pelvanix.SaasListener.config.datasource.nsxv;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.NSXEdgeDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXEdgeDataSourceConfigConverter extends DataSourceConfigConverter {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Key names for host, user and password that the base class uses in both directions; they
     * differ from the NSX manager and controller converters.
     */
    private static ConnectionKeys connKeys = new ConnectionKeys("Edge_HOST", "Edge_USER", "Edge_PWD");

    public NSXEdgeDataSourceConfigConverter(ConfigStore configStore,
                                            CustomerIdService customerIdService,
                                            NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }


    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {

        // The caller must pass an NSXEdgeDataSource; any other subtype fails the cast with
        // ClassCastException.
        NSXEdgeDataSource nsxEdgeDataSource = (NSXEdgeDataSource) baseDataSource;

        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.EDGE);

        // These three keys are exactly the ones the switch in toDataSourceEntity reads back.
        configuration.addToKeyValueList(new KeyValue("ENABLE_AUTO_EDGES", String.valueOf(nsxEdgeDataSource.isAutoEdgesEnabled())));
        configuration.addToKeyValueList(new KeyValue("Edge_ID", nsxEdgeDataSource.getEdgeId()));
        configuration.addToKeyValueList(new KeyValue("NSX_URL", nsxEdgeDataSource.getNsxURL()));

        super.fillDataSourceConfiguration(configuration, connKeys, nsxEdgeDataSource);

        return configuration;
    }

    @Override
    public NSXEdgeDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {

        // A fresh PasswordCredentials is attached before any key is read, so the entity carries
        // credentials when fillBaseDataSource runs.
        NSXEdgeDataSource ds = new NSXEdgeDataSource();
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);
        // Held outside the loop so the nickName default below can use it; if Edge_ID appears more
        // than once, the last value wins.
        String edgeID = null;
        for (KeyValue kv : config.getKeyValueList()) {
            String k = kv.getKey();
            // Unmatched keys are skipped; connection keys are handled by fillBaseDataSource via
            // connKeys.
            switch (k) {
                case "ENABLE_AUTO_EDGES": {
                    ds.setAutoEdgesEnabled(Boolean.valueOf(kv.getValue()));
                    break;
                }
                case "Edge_ID": {
                    edgeID = kv.getValue();
                    ds.setEdgeId(edgeID);
                    break;
                }
                case "NSX_URL": {
                    ds.setNsxURL(kv.getValue());
                    break;
                }
            }
        }

        // If no display name is set, give this a default name (with the edge id when known)
        String name = DPConnectionConfigUtils.getDPValue(config, "nickName");
        if (NullOrEmpty.isTrue(name)) {
            // With Edge_ID "edge-5" the name becomes "NSXV-Edge (edge-5)"; with no Edge_ID or an
            // empty one it stays "NSXV-Edge".
            name = (NullOrEmpty.isTrue(edgeID) ? "NSXV-Edge" : "NSXV-Edge (" + edgeID + ")");
            DPConnectionConfigUtils.setDPValue(config, "nickName", name, false);
        }

        // Runs after the nickName default is stored, so the base fill reads a config that already
        // has a name.
        super.fillBaseDataSource(cid, config, connKeys, ds);

        return ds;
    }
}
