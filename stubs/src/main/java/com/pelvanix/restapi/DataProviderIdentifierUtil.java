// Stand-in for the maker's REST library (not available): data source type of a dpId "<TYPE>_<identifier>".
package com.pelvanix.restapi;

import com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum;

public final class DataProviderIdentifierUtil {
    private DataProviderIdentifierUtil() {
    }

    /** The type whose name is the longest "<TYPE>_" prefix of the dpId, or null. */
    public static SupportedDataSourceEnum getDataSourceEnum(String dpId) {
        if (dpId == null) {
            return null;
        }
        SupportedDataSourceEnum match = null;
        for (SupportedDataSourceEnum type : SupportedDataSourceEnum.values()) {
            if (dpId.startsWith(type.name() + "_")
                    && (match == null || type.name().length() > match.name().length())) {
                match = type;
            }
        }
        return match;
    }
}
