// Stand-in for the maker's storage library (not available): loads the storage settings (Elasticsearch: none here).
package com.pelvanix.storage.common;

import com.pelvanix.storage.ESIndexerConfig;

public class ConfigurationLoader {

    public ESIndexerConfig getESConfig() {
        return new ESIndexerConfig();
    }
}
