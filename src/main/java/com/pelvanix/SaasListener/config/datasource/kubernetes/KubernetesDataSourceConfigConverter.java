/*
 * Maps a Kubernetes or OpenShift data source entity to and from a DataSourceConfiguration. One
 * entity class serves both platforms: its type string picks the OPENSHIFT or KUBERNETES enum on
 * the way out, and the enum sets the type on the way back. Credentials and cluster fields travel
 * as plain keys. The base class is called with null connection keys, so no HOST, USER or PWD
 * mapping is handed to it.
 */
package com.pelvanix.SaasListener.config.datasource.kubernetes;

import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.KubernetesDataSourceType;
import com.pelvanix.model.vrni.datasource.KubernetesDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.K8SCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class KubernetesDataSourceConfigConverter extends DataSourceConfigConverter {

    public KubernetesDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
                                               NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource) {
        KubernetesDataSource ds = (KubernetesDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        // Only a type equal to the OPENSHIFT constant's string selects OPENSHIFT; a null or any
        // other type falls to KUBERNETES. Calling equals on the constant keeps a null type from
        // throwing.
        if (KubernetesDataSourceType.OPENSHIFT.toString().equals(ds.getType())) {
            configuration.setDataSource(SupportedDataSourceEnum.OPENSHIFT);
        } else {
            configuration.setDataSource(SupportedDataSourceEnum.KUBERNETES);
        }
        K8SCredentials credentials = ds.getCredentials();
        configuration.addToKeyValueList(new KeyValue("kubeConfig", credentials.getKubeConfig()));
        configuration.addToKeyValueList(new KeyValue("sharedSecretKey", credentials.getSharedSecretKey()));
        // Entity fields and key names differ here: managerId goes out as nsxtManager, clusterName
        // as clusterAPIServer and url as hostName. toDataSourceEntity reads the same key names
        // back into the same fields.
        configuration.addToKeyValueList(new KeyValue("nsxtManager", ds.getManagerId()));
        configuration.addToKeyValueList(new KeyValue("clusterAPIServer", ds.getClusterName()));
        configuration.addToKeyValueList(new KeyValue("hostName", ds.getUrl()));
        super.fillDataSourceConfiguration(configuration, null, ds);
        return configuration;
    }

    @Override
    public BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config) {
        KubernetesDataSource ds = new KubernetesDataSource();
        K8SCredentials credentials = new K8SCredentials();
        // For any data source other than OPENSHIFT the type is left unset, so a KUBERNETES config
        // turns into an entity with whatever type the entity starts with.
        if (SupportedDataSourceEnum.OPENSHIFT.equals(config.getDataSource())) {
            ds.setType(KubernetesDataSourceType.OPENSHIFT.toString());
        }
        credentials.setKubeConfig(DPConnectionConfigUtils.getValue(config, "kubeConfig"));
        credentials.setSharedSecretKey(DPConnectionConfigUtils.getValue(config, "sharedSecretKey"));
        ds.setUrl(DPConnectionConfigUtils.getValue(config, "hostName"));
        ds.setManagerId(DPConnectionConfigUtils.getValue(config, "nsxtManager"));
        ds.setCredentials(credentials);
        ds.setClusterName(DPConnectionConfigUtils.getValue(config, "clusterAPIServer"));

        super.fillBaseDataSource(customerId, config, null, ds);
        return ds;
    }
}
