/*
 * Groups an NSX data source's config with its child configs so that fill emits them together: its
 * own config first, then the controller, the edges and the flow.
 */
package com.pelvanix.SaasListener.config.utils;

import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;

import java.util.ArrayList;
import java.util.List;

public class NSXConfigHolder extends DSConfigHolder {
    private DataSourceConfiguration controller;
    private List<DataSourceConfiguration> edges = new ArrayList<>();
    private DataSourceConfiguration flow;

    @Override
    public void addChild(DSConfigHolder dsHolder) {
        // Only an NSX controller child is kept; other child types are ignored, and a later
        // controller replaces an earlier one.
        switch (dsHolder.getDsConfig().getDataSource()) {
            case NSXCONTROLLER:
                this.controller = dsHolder.getDsConfig();
                break;
        }
    }

    @Override
    public void fill(List<DataSourceConfiguration> dsConfigList) {
        super.fill(dsConfigList);
        if (this.controller != null) {
            dsConfigList.add(this.controller);
        }
        dsConfigList.addAll(this.edges);
        if (this.flow != null) {
            dsConfigList.add(this.flow);
        }
    }
}
