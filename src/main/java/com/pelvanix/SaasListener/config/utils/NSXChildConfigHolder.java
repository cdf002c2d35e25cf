/*
 * Base for holders whose parent is an NSX data source: the parent dp id is built from the NSX type
 * and the host in this holder's own config.
 */
package com.pelvanix.SaasListener.config.utils;

import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;

public class NSXChildConfigHolder extends DSConfigHolder {
    @Override
    public String getParentDpId() {
        return DataSourceConfigurationHelper.createDPId(getParentType(), DPConnectionConfigUtils.getHost(getDsConfig()));
    }

    @Override
    public SupportedDataSourceEnum getParentType() {
        return SupportedDataSourceEnum.NSX;
    }
}
