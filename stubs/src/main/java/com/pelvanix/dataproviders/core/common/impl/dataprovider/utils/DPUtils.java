// Stand-in for the maker's data-provider library (not available): data-provider helpers shared with the collector code.
package com.pelvanix.dataproviders.core.common.impl.dataprovider.utils;

import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.dp.flow.FlowDPStatuses;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Base64;

public class DPUtils {

    /**
     * The flow statuses stored (Base64 protobuf) under the flow DP status key of the id, or null.
     */
    public static FlowDPStatuses getFlowDPStatuses(int customerId, ConfigStore.KeyValueStore keyValueStore,
            String dpStatusId) throws Exception {
        String value = keyValueStore.get(customerId, SaasKeyValKeys.getFlowDPStatusKey(dpStatusId)).get();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return FlowDPStatuses.parseFrom(Base64.getDecoder().decode(value.trim()));
    }

    public static String getValue(DataSourceConfiguration dsConfig, String key) {
        if (dsConfig == null || dsConfig.getKeyValueList() == null || key == null) {
            return null;
        }
        for (KeyValue keyValue : dsConfig.getKeyValueList()) {
            if (key.equals(keyValue.getKey())) {
                return keyValue.getValue();
            }
        }
        return null;
    }
}
