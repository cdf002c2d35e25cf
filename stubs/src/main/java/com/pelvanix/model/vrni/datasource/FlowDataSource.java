// Stand-in for the maker's model library (not available): NetFlow/IPFIX data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.vrni.datasource.core.FlowType;

public class FlowDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private FlowType type;

    public FlowType getType() {
        return type;
    }

    public void setType(FlowType type) {
        this.type = type;
    }
}
