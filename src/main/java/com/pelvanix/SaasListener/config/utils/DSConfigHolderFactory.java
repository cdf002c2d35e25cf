/*
 * Picks the holder class for a data source type: NSX and NSX controller get their own subclasses,
 * and every other type gets a plain DSConfigHolder.
 */
package com.pelvanix.SaasListener.config.utils;

import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;

public class DSConfigHolderFactory {

    public static DSConfigHolder getHolder(DataSourceConfiguration dsConfig) {
        // Storing the config through setDsConfig also computes the holder's dp id.
        DSConfigHolder holder = getHolder(dsConfig.getDataSource());
        holder.setDsConfig(dsConfig);
        return holder;
    }
    /**
     * A null type makes the switch throw NullPointerException, and the holder returned here has no
     * config or dp id yet.
     */
    public static DSConfigHolder getHolder(SupportedDataSourceEnum dataSource) {
        DSConfigHolder holder;
        switch (dataSource) {
            case NSX:
                holder = new NSXConfigHolder();
                break;
            case NSXCONTROLLER:
                holder =  new NSXControllerConfigHolder();
                break;
            default:
                holder =  new DSConfigHolder();
        }
        return holder;
    }
}
