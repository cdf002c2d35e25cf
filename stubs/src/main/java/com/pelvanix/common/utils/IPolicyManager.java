// Stand-in for the maker's common library (not available): policy (system preference) lookup API.
package com.pelvanix.common.utils;

public interface IPolicyManager {

    enum NAMESPACE {
        FEATURES("features"),
        FILE_OPERATION("fileOperation"),
        LASTCOLLECTIONLAGTHRESHOLD("lastCollectionLagThreshold"),
        LIMITS("limits"),
        NI_INFRA("niInfra"),
        POLICY("policy"),
        SERVICE_ERRORS("serviceErrors"),
        UI_POLICY("uiPolicy"),
        VMC("vmc");

        public final String value;

        NAMESPACE(String value) {
            this.value = value;
        }
    }

    enum PROPERTY {
        ACCESS_TOKEN_EXPIRY_MILLIS("accessTokenExpiryMillis"),
        ALLOWED_DS_ON_NET_FLOW_COLLECTOR("allowedDSOnNetFlowCollector"),
        AUTO_ACCEPTANCE_LIMIT("autoAcceptanceLimit"),
        CSP_BASE_URL("cspBaseUrl"),
        DATA_SOURCE_CERT_VALIDATION("dataSourceCertValidation"),
        ENABLE_AWS_MASTER_LINK("enableAwsMasterLink"),
        ENABLE_AWS_REGION_LIMIT("enableAwsRegionLimit"),
        ENABLE_FLOW_LIMTIS("enableFlowLimits"),
        ENABLE_TOFU("enableTofu"),
        FLOW_LIMIT_HIGH_WATERMARK_PERCENT("flowLimitHighWatermarkPercent"),
        FLOW_LIMIT_LOW_WATERMARK_PERCENT("flowLimitLowWatermarkPercent"),
        NI_POLLING_INTERVAL_MINS("niPollingIntervalMins"),
        NI_SCRIPT_TIMEOUT("niScriptTimeout"),
        NODE_ACTIVITY_ERROR_THRESHOLD("nodeActivityErrorThreshold"),
        PLATFORM_FLOW_LIMIT("platformFlowLimit"),
        PLATFORM_VM_LIMIT("platformVmLimit"),
        SUPPORT_BUNDLE_SCRIPT_TIMEOUT_MILLIS("supportBundleScriptTimeoutMillis"),
        TENANT_FLOW_LIMIT("tenantFlowLimit"),
        UANI_ALLOWED_COMPRESSION_RATIO("uaniAllowedCompressionRatio");

        public final String value;

        PROPERTY(String value) {
            this.value = value;
        }
    }

    /** The policy value of the property, or defaultValue when none is set. */
    <T> T getSystemValue(int customerId, String namespace, String property, T defaultValue);

    /** The stored policy value, or null. */
    Object getSystemValue(int customerId, String namespace, String property);
}
