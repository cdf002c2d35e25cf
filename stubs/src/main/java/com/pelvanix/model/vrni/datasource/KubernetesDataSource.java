// Stand-in for the maker's model library (not available): Kubernetes / OpenShift cluster data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.K8SCredentials;

public class KubernetesDataSource extends BaseDataSource {

    private static final long serialVersionUID = 1L;
    private K8SCredentials credentials;
    private String type;
    private String managerId;
    private String clusterName;

    public K8SCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(K8SCredentials credentials) {
        this.credentials = credentials;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }
}
