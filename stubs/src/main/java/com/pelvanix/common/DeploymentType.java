// Stand-in for the maker's common library (not available): deployment flavour.
package com.pelvanix.common;

public enum DeploymentType {
    onprem,
    saas
}
