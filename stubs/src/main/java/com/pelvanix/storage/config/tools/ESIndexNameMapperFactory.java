// Stand-in for the maker's storage library (not available): Elasticsearch index name mapper (identity; no Elasticsearch here).
package com.pelvanix.storage.config.tools;

import com.pelvanix.storage.ESIndexerConfig;
import com.pelvanix.storage.config.ConfigStore;
import java.util.function.UnaryOperator;

public final class ESIndexNameMapperFactory {

    private ESIndexNameMapperFactory() {
    }

    public static UnaryOperator<String> getOrCreateIndexNameMapper(ConfigStore configStore, ESIndexerConfig config) {
        return UnaryOperator.identity();
    }
}
