// Stand-in for the maker's deployment library (not available): deployment feature switches from system properties.
package com.pelvanix.deploymentdef;

public final class DeploymentUtils {
    private DeploymentUtils() {
    }

    public static boolean isVeriflowEnabled() {
        return Boolean.getBoolean("veriflowEnabled");
    }
}
