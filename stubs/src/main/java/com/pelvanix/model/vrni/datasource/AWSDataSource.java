// Stand-in for the maker's model library (not available): AWS account data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.AWSCredentialsBaseDataSource;

public class AWSDataSource extends AWSCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private boolean flowEnabled;
    private String selectedRegions;
    private boolean enableAWSGeoRestrictions;
    private boolean addLinkedAccounts;
    private String roleArnSuffix;
    private String dataSourceHierarchy;
    private String linkedRoleArn;

    public boolean isFlowEnabled() {
        return flowEnabled;
    }

    public void setFlowEnabled(boolean flowEnabled) {
        this.flowEnabled = flowEnabled;
    }

    public String getSelectedRegions() {
        return selectedRegions;
    }

    public void setSelectedRegions(String selectedRegions) {
        this.selectedRegions = selectedRegions;
    }

    public boolean getEnableAWSGeoRestrictions() {
        return enableAWSGeoRestrictions;
    }

    public void setEnableAWSGeoRestrictions(boolean enableAWSGeoRestrictions) {
        this.enableAWSGeoRestrictions = enableAWSGeoRestrictions;
    }

    public boolean getAddLinkedAccounts() {
        return addLinkedAccounts;
    }

    public void setAddLinkedAccounts(boolean addLinkedAccounts) {
        this.addLinkedAccounts = addLinkedAccounts;
    }

    public String getRoleArnSuffix() {
        return roleArnSuffix;
    }

    public void setRoleArnSuffix(String roleArnSuffix) {
        this.roleArnSuffix = roleArnSuffix;
    }

    public String getDataSourceHierarchy() {
        return dataSourceHierarchy;
    }

    public void setDataSourceHierarchy(String dataSourceHierarchy) {
        this.dataSourceHierarchy = dataSourceHierarchy;
    }

    public String getLinkedRoleArn() {
        return linkedRoleArn;
    }

    public void setLinkedRoleArn(String linkedRoleArn) {
        this.linkedRoleArn = linkedRoleArn;
    }
}
