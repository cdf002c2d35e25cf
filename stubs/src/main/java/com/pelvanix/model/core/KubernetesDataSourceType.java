// Stand-in for the maker's model library (not available): Kubernetes flavour.
package com.pelvanix.model.core;

public enum KubernetesDataSourceType {
    OPENSHIFT
}
