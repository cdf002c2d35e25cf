// Stand-in for the maker's storage library (not available): Elasticsearch indexer settings (no Elasticsearch here).
package com.pelvanix.storage;

public class ESIndexerConfig {
}
