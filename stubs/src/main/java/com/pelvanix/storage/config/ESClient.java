// Stand-in for the maker's storage library (not available): Elasticsearch client; no Elasticsearch runs here, so it connects to nothing.
package com.pelvanix.storage.config;

import com.pelvanix.storage.ESIndexerConfig;
import java.util.Map;
import java.util.function.UnaryOperator;

public class ESClient {

    public ESClient(ESIndexerConfig config, Map<String, Object> nestedMappings, UnaryOperator<String> indexNameMapper) {
    }
}
