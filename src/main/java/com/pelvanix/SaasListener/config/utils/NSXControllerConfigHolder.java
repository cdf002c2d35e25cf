/*
 * Looks up the NSX host through the type-aware host lookup; if none is found it returns its own dp
 * id, so isTopLevel reports the holder as top level.
 */
package com.pelvanix.SaasListener.config.utils;

import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.NullOrEmpty;

public class NSXControllerConfigHolder extends NSXChildConfigHolder {
    @Override
    public String getParentDpId() {
        String nsxHost = DPConnectionConfigUtils.getHost(getDsConfig(), getParentType());
        if (NullOrEmpty.isFalse(nsxHost)) {
            return DataSourceConfigurationHelper.createDPId(getParentType(), nsxHost);
        } else {
            return getDpId();
        }
    }
}
