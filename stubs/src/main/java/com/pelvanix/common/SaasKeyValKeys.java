// Stand-in for the maker's common library (not available): names of the key-value store entries.
// Keys owned by a tenant start with "<customerId>:"; the rest are global names.
package com.pelvanix.common;

import com.pelvanix.common.utils.CommonUtils;

public final class SaasKeyValKeys {

    /** Kinds of platform data pushed to collectors at synchronisation time. */
    public enum MappingType {
        SUBNET_MAPPING,
        DNS_MAPPING
    }

    private SaasKeyValKeys() {
    }

    public static String getKeyForPlatformSecret(int customerId, String nodeId) {
        return customerId + ":PlatformSecret:" + nodeId;
    }

    public static String getKeyForPlatformNodes() {
        return "PlatformNodes";
    }

    public static String getKeyForCollectors(int customerId) {
        return customerId + ":Collectors";
    }

    public static String getKeyForDataProviderListForCollector(int customerId, String collectorId) {
        return customerId + ":DataProviders:" + collectorId;
    }

    public static String getKeyForDataProvider(String customerId, String dpId) {
        return customerId + ":DataProvider:" + dpId;
    }

    public static String getKeyForCollectorSecret(String customerId, String collectorId) {
        return customerId + ":CollectorSecret:" + collectorId;
    }

    public static String getKeyForStoppedDSsWithCertMismatch(int customerId) {
        return customerId + ":StoppedDSsWithCertMismatch";
    }

    public static String getAutoCertificateAcceptanceCount(String dpId) {
        return "AutoCertificateAcceptanceCount:" + dpId;
    }

    public static String getKeyForCollectorStatus(String customerId, String collectorId) {
        return customerId + ":CollectorStatus:" + collectorId;
    }

    public static String getKeyForDataProviderCollectionStatus(String customerId, String dpId) {
        return customerId + ":DataProviderCollectionStatus:" + dpId;
    }

    public static String getFlowDPStatusKey(String dpId) {
        return "FlowDPStatus:" + dpId;
    }

    public static String getTenantDeletedStateKey(String customerId) {
        return customerId + ":TenantDeletedState";
    }

    public static String getKeyForCertificate(String customerId, String nodeId) {
        return customerId + ":Certificate:" + nodeId;
    }

    public static String getCollectorLeaseKey(String customerId, String nodeId) {
        return customerId + ":CollectorLease:" + nodeId;
    }

    public static String getProxyPairingSecretKey(String customerId) {
        return customerId + ":ProxyPairingSecrets";
    }

    public static String getKeyForPlatformData(String mappingTypeName) {
        return "PlatformData:" + mappingTypeName;
    }

    public static String getKeyForCollectorToSaaSMapping(String customerId, String collectorId) {
        return customerId + ":CollectorToSaasMapping:" + collectorId;
    }

    /** The tunnel state is kept in the node's SupportServerReachabilityStatus entry. */
    public static String getSupportTunnelStatusKey(String nodeId, String deploymentId) {
        return CommonUtils.getStatusKey(deploymentId, nodeId, "SupportServerReachabilityStatus");
    }

    /** Status id of a VeloCloud data provider as seen by one collector. */
    public static String getDpStatusIdForVCO(String dpId, String collectorId) {
        return dpId + ":" + collectorId;
    }

    public static String getCertificateNThumbprintPresented(String dpId) {
        return "CertificateNThumbprintPresented:" + dpId;
    }

    public static String getVMCCspAccessTokenKey(String customerId, String dpId) {
        return customerId + ":VMCCspAccessToken:" + dpId;
    }

    public static String getFlowStatsKey(int customerId) {
        return customerId + ":FlowStats";
    }

    public static String getKeyForCloningState() {
        return "CloningState";
    }
}
