/*
 * Converts an AWS data source between its entity form and the key/value DataSourceConfiguration,
 * tagged AWS. Two feature flags are read once in the constructor and decide which extra keys are
 * written and read. The flow-enabled flag and account name are always handled. Region-restriction
 * keys and linked-account keys are handled only when their flag is on. Each direction ends by
 * delegating to the inherited helpers with the HOST/AccessKey/SecretKey key names.
 */
package com.pelvanix.SaasListener.config.datasource.aws;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.AWSDataSource;
import com.pelvanix.model.vrni.datasource.core.AWSCredentials;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.DataSourceHierarchy;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.config.PolicyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSDataSourceConfigConverter extends DataSourceConfigConverter {

    /**
     * Both flags start false and are set only by loadAWSFeatureFlags during construction, so a
     * converter keeps the values it saw when it was built.
     */
    private boolean enableAWSRegionLimitFeatureFlag = false;
    private boolean enableAWSMasterLinkFeatureFlag = false;
    
    private Logger logger = LoggerFactory.getLogger(getClass());
    private static ConnectionKeys connKeys = new ConnectionKeys("HOST", "AccessKey", "SecretKey");
    public AWSDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
            NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
        // Runs after super(...) so the flags are in place before either conversion method can be
        // called.
        loadAWSFeatureFlags();
    }
    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {
        // Callers must pass an AWSDataSource, otherwise this cast throws ClassCastException.
        AWSDataSource awsDataSource = (AWSDataSource) baseDataSource;
        DataSourceConfiguration configuration = new DataSourceConfiguration();
        configuration.setDataSource(SupportedDataSourceEnum.AWS);
        configuration.addToKeyValueList(new KeyValue("ENABLE_FLOWS", String.valueOf(awsDataSource.isFlowEnabled())));
        // The keys written here match the ones read in toDataSourceEntity under the same flag, so
        // both directions agree for a given converter.
        if(enableAWSRegionLimitFeatureFlag) {
        configuration.addToKeyValueList(new KeyValue("SELECTED_REGIONS", String.valueOf(awsDataSource.getSelectedRegions())));
        configuration.addToKeyValueList(new KeyValue("ENABLE_AWS_GEO_RESTRICTIONS", String.valueOf(awsDataSource.getEnableAWSGeoRestrictions())));
        }
        if(enableAWSMasterLinkFeatureFlag) {
        configuration.addToKeyValueList(new KeyValue("ADD_LINKED_ACCOUNTS", String.valueOf(awsDataSource.getAddLinkedAccounts())));
        configuration.addToKeyValueList(new KeyValue("ROLE_ARN_SUFFIX", String.valueOf(awsDataSource.getRoleArnSuffix())));
        configuration.addToKeyValueList(new KeyValue("dataSourceHierarchy", awsDataSource.getDataSourceHierarchy()));
        configuration.addToKeyValueList(new KeyValue("LinkedRoleArn", awsDataSource.getLinkedRoleArn()));
        }

        String awsAccountName = awsDataSource.getName();
        // A null or empty name is written as "-", so AccountName always carries a non-empty value.
        if(NullOrEmpty.isTrue(awsAccountName)) {
            awsAccountName = "-";
        }
        configuration.addToKeyValueList(new KeyValue("AccountName", awsAccountName));
        super.fillDataSourceConfiguration(configuration, connKeys, awsDataSource);
        return configuration;
    }

    @Override
    public AWSDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {
        AWSDataSource ds = new AWSDataSource();
        AWSCredentials awsCredentials = new AWSCredentials();
        ds.setCredentials(awsCredentials);
        // Boolean.valueOf gives true only for text equal to "true" ignoring case; a null or any
        // other value yields false.
        boolean isFlowEnabled = Boolean.valueOf(DPConnectionConfigUtils.getValue(config, "ENABLE_FLOWS"));
        ds.setFlowEnabled(isFlowEnabled);

        // Store the fields required for Restricted Regions
        if (enableAWSRegionLimitFeatureFlag) {
                // "false" is passed as the fallback, so a configuration without this key turns geo
                // restrictions off.
                boolean enableAWSGeoRestrictions = Boolean.valueOf(
                        DPConnectionConfigUtils.getValue(config, "ENABLE_AWS_GEO_RESTRICTIONS", Boolean.FALSE.toString()));
                ds.setEnableAWSGeoRestrictions(enableAWSGeoRestrictions);

                String selectedRegions = DPConnectionConfigUtils.getValue(config, "SELECTED_REGIONS");
                // A missing region list is stored as an empty string instead of null.
                selectedRegions = (null == selectedRegions) ? "" : selectedRegions;
                ds.setSelectedRegions(selectedRegions);
        }

        if(enableAWSMasterLinkFeatureFlag) {
        boolean addLinkedAccounts = Boolean.valueOf(DPConnectionConfigUtils.getValue(config, "ADD_LINKED_ACCOUNTS", Boolean.FALSE.toString()));
        ds.setAddLinkedAccounts(addLinkedAccounts);

        String roleArnSuffix = DPConnectionConfigUtils.getValue(config, "ROLE_ARN_SUFFIX");
        roleArnSuffix = (null == roleArnSuffix)? "" : roleArnSuffix;
        ds.setRoleArnSuffix(roleArnSuffix);

        String dataSourceHierarchy = DPConnectionConfigUtils.getValue(config, "dataSourceHierarchy");
        // The hierarchy is chosen as follows. A value equal to CHILD's friendly name, ignoring
        // case, keeps CHILD and copies LinkedRoleArn. Any other or missing value is recomputed
        // from ADD_LINKED_ACCOUNTS. For example, no hierarchy key with ADD_LINKED_ACCOUNTS "TRUE"
        // gives MASTER, and with the key absent gives STANDALONE. LinkedRoleArn is read only for
        // CHILD.
        if(NullOrEmpty.isFalse(dataSourceHierarchy) && dataSourceHierarchy.equalsIgnoreCase(DataSourceHierarchy.CHILD.getFriendlyName())) {
            ds.setDataSourceHierarchy(DataSourceHierarchy.CHILD.getFriendlyName());
            ds.setLinkedRoleArn(DPConnectionConfigUtils.getValue(config, "LinkedRoleArn"));
        } else {
            ds.setDataSourceHierarchy(addLinkedAccounts ? DataSourceHierarchy.MASTER.getFriendlyName() : DataSourceHierarchy.STANDALONE.getFriendlyName());
        }
        }

        super.fillBaseDataSource(cid, config, connKeys, ds);
        return ds;
    }

    /**
     * Reads both flags from a PolicyManager built from system properties over a memory store, each
     * defaulting to false. Any exception is logged and swallowed. Flags already assigned keep
     * their values; if the first read succeeds and the second throws, only the region flag ends up
     * set.
     */
    private void loadAWSFeatureFlags() {
        try {
            IPolicyManager policyManager =
                PolicyManager.loadFromSystemProperties(ConfigStoreFactory.StoreType.MEMORY);
                this.enableAWSRegionLimitFeatureFlag = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value,
                         IPolicyManager.PROPERTY.ENABLE_AWS_REGION_LIMIT.value, false);
                this.enableAWSMasterLinkFeatureFlag = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value,
                         IPolicyManager.PROPERTY.ENABLE_AWS_MASTER_LINK.value, false);
        } catch (Exception ex) {
            // The failure is not rethrown, so construction still succeeds, with the affected
            // features left off.
            logger.error("Unable to retrieve feature flags for AWS ", ex);
        }
    }
}
