/*
 * Maps an NSX-V manager entity to and from the RPC key/value form, covering feature flags,
 * optional controller and edge credentials, and a link to a vCenter data source. Outgoing, the
 * flags are always written, the controller password and edge credentials only under their enabling
 * conditions, and the vCenter reference is turned into a manager id under VC_URL. Incoming, each
 * known key sets one field; Edge_USER and Edge_PWD share one credentials object, and VC_URL is
 * rebuilt into a vCenter reference through the inherited configStore. Shared connection values
 * travel under NSX_URL, NSX_USER and NSX_PWD through the base class.
 */
package com.pelvanix.SaasListener.config.datasource.nsxv;

import com.pelvanix.SaasListener.config.DPIdToManagerIdMapper;
import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.datasource.NSXVManagerDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between the RPC DataSourceConfiguration and the NSX-V entity.
 * <p>
 * RPC DataSourceConfiguration <-> NSX-V Entity NSXVManagerDataSource
 */
public class NSXVDataSourceConfigConverter extends DataSourceConfigConverter {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * NSX_URL here takes the host slot that the controller converter fills with NSX_HOST.
     */
    private static ConnectionKeys connKeys = new ConnectionKeys("NSX_URL", "NSX_USER", "NSX_PWD");

    public NSXVDataSourceConfigConverter(ConfigStore configStore,
                                         CustomerIdService customerIdService,
                                         NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    // NSXVManagerDataSource -> DataSourceConfiguration RPC
    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {

        // Any subtype other than NSXVManagerDataSource fails this cast with ClassCastException.
        NSXVManagerDataSource nsxvManagerDataSource = (NSXVManagerDataSource) baseDataSource;

        // create a new NSXV Data-source Configuration
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.NSX);

        // Add all the NSXV-Manager easily screen-able DP parameters
        configuration.addToKeyValueList(new KeyValue("USE_CENTRAL_CLI",
                Boolean.toString(nsxvManagerDataSource.isCentralCliEnabled())));
        configuration.addToKeyValueList(new KeyValue("ENABLE_AUTO_EDGES",
                Boolean.toString(nsxvManagerDataSource.isAutoEdgesEnabled())));
        configuration.addToKeyValueList(new KeyValue("ENABLE_NSX_IPFIX",
                Boolean.toString(nsxvManagerDataSource.isIpfixEnabled())));
        configuration.addToKeyValueList(new KeyValue("ENABLE_LATENCY",
                Boolean.toString(nsxvManagerDataSource.isLatencyEnabled())));


        // Set ENABLE_NSX_CONTROLLER, and the nsx-controller password if enabled
        configuration.addToKeyValueList(new KeyValue("ENABLE_NSX_CONTROLLER",
                String.valueOf(nsxvManagerDataSource.isNsxControllerEnabled())));
        // The controller password is sent only when the controller is enabled; with the flag
        // false, no NSX_CONTROLLER_PWD pair is added.
        if (nsxvManagerDataSource.isNsxControllerEnabled()) {
            configuration.addToKeyValueList(new KeyValue("NSX_CONTROLLER_PWD",
                    nsxvManagerDataSource.getNsxControllerPassword()));
        }

        // Edge credentials are sent only when auto edges is on, central CLI is off and credentials
        // exist; for example auto edges true with central CLI true adds no Edge_USER or Edge_PWD.
        if (nsxvManagerDataSource.isAutoEdgesEnabled() && !nsxvManagerDataSource.isCentralCliEnabled()) {
            if (null != nsxvManagerDataSource.getEdgePasswordCredentials()) {

                PasswordCredentials passwordCredentials = nsxvManagerDataSource.getEdgePasswordCredentials();

                configuration.addToKeyValueList(new KeyValue("Edge_USER", passwordCredentials.getUserName()));
                configuration.addToKeyValueList(new KeyValue("Edge_PWD", passwordCredentials.getPassword()));
            }
        }

        // Extract the matching manager id for the VCenter model and pass that in the
        // NSXV manager DS ...
        String dpId = nsxvManagerDataSource.getVCenterDataSource().getObjectGuid();
        // Turns the vCenter data source's object guid into its manager id; toDataSourceEntity goes
        // the other way by prefixing the value with VCENTER_.
        String vcURL = DPIdToManagerIdMapper.getManagerId( SupportedDataSourceEnum.VCENTER, dpId);
        configuration.addToKeyValueList(new KeyValue("VC_URL", vcURL));

        // Fill the dataSource config with the common KeyValues for the given NSXV Manager
        super.fillDataSourceConfiguration(configuration, connKeys, nsxvManagerDataSource);

        // Type-specific keys come first, then the base class adds the connection values.
        return configuration;
    }

    @Override
    public NSXVManagerDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {

        // New credentials are attached up front so the entity holds a credentials object before
        // the base fill.
        NSXVManagerDataSource ds = new NSXVManagerDataSource();
        PasswordCredentials passwordCredentials = new PasswordCredentials();
        ds.setCredentials(passwordCredentials);
        // Starts from whatever edge credentials the new entity holds; if that is null, the first
        // Edge_USER or Edge_PWD creates one.
        PasswordCredentials credentials = ds.getEdgePasswordCredentials();
        // read through the KV pairs and "set" to the new data-source that is being
        // created
        for (KeyValue kv : config.getKeyValueList()) {
            String k = kv.getKey();
            switch (k) {
                case "USE_CENTRAL_CLI": {
                    // parseBoolean is true only for "true" in any letter case, so a null or other
                    // value turns the flag off.
                    ds.setCentralCliEnabled(Boolean.parseBoolean(kv.getValue()));
                    break;
                }
                case "ENABLE_NSX_IPFIX": {
                    ds.setIpfixEnabled(Boolean.parseBoolean(kv.getValue()));
                    break;
                }
                case "ENABLE_LATENCY": {
                    ds.setLatencyEnabled(Boolean.parseBoolean(kv.getValue()));
                    break;
                }
                case "ENABLE_AUTO_EDGES": {
                    ds.setAutoEdgesEnabled(Boolean.parseBoolean(kv.getValue()));
                    break;
                }
                case "ENABLE_NSX_CONTROLLER": {
                    ds.setNsxControllerEnabled(Boolean.parseBoolean(kv.getValue()));
                    break;
                }
                case "NSX_CONTROLLER_PWD": {
                    ds.setNsxControllerPassword(kv.getValue());
                    break;
                }
                case "Edge_USER": {
                  // Both edge keys write into this one object and reattach it, so user and
                  // password end up together whichever key comes first.
                  if (credentials == null) {
                    credentials = new PasswordCredentials();
                  }
                  credentials.setUserName(kv.getValue());
                  ds.setEdgePasswordCredentials(credentials);
                  break;
                }
                case "Edge_PWD": {
                  if (credentials == null) {
                    credentials = new PasswordCredentials();
                  }
                  credentials.setPassword(kv.getValue());
                  ds.setEdgePasswordCredentials(credentials);
                  break;
                }
                case "VC_URL": {
                    // A VC_URL of "vc1" becomes the id "VCENTER_vc1", which createRef resolves for
                    // this customer through configStore.
                    String dPId = SupportedDataSourceEnum.VCENTER.name().concat("_").concat(kv.getValue());
                    Reference ref = ModelUtils.createRef(cid, dPId, ObjectType.VCENTER_DATA_SOURCE, configStore);
                    ds.setVCenterDataSource(ref);
                    break;
                }
            }
            super.fillBaseDataSource(cid, config, connKeys, ds);
        }
        // Keys that match no case are ignored by the switch; connection keys are left to
        // fillBaseDataSource through connKeys.
        return ds;
    }
}
