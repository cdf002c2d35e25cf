package com.pelvanix.SaasListener.config.utils;

import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;

import java.util.List;

/**
 * "holder" class for DatasourceConfiguration. It keeps the dp id generated for a datasource and lets
 * sub types link that dp id to the dp id of their parent datasource.
 */
public class DSConfigHolder {
    /**
     * Null until setDsConfig runs; setDsConfig is what fills dpId.
     */
    private DataSourceConfiguration dsConfig;
    private String dpId;

    public DataSourceConfiguration getDsConfig() {
        return dsConfig;
    }

    /**
     * Always recomputes dpId from the new config, so the two fields stay in step.
     */
    public void setDsConfig(DataSourceConfiguration dsConfig) {
        this.dsConfig = dsConfig;
        this.dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
    }

    // Sub type of DSConfigHolder can override this to inject their unique Dp info to parent
    public String getDpId() {
        return dpId;
    }

    // Sub type of DSConfigHolder can override this to inject their unique Dp info to parent
    public String getParentDpId() {
        return dpId;
    }

    /**
     * Tells whether the DSConfigHolder is a top level DP or not. For example, NSX DP is a top level DP,
     * the NSX Controller DP is a non top-level DP, etc
     * @return true if top level DP, false otherwise
     */
    public boolean isTopLevel() {
        return getDpId() == getParentDpId();
    }

    // Sub type of DSConfigHolder can override this to inject their unique Dp info to parent
    public SupportedDataSourceEnum getParentType() {
        return null;
    }

    // Sub type of DSConfigHolder can override this to hold on child info
    public void addChild(DSConfigHolder dsHolder) {
        // do nothing now
    }


    // Sub type of DSConfigHolder can override this to decide how to convert info object to DataSourceConfiguration list
    public void fill(List<DataSourceConfiguration> dsConfigList) {
        if (dsConfig != null) {
            dsConfigList.add(dsConfig);
        }
    }
}
