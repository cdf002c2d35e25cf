// Stand-in for the maker's storage library (not available): gives the config store of a type (one per type).
package com.pelvanix.storage.config;

import java.util.EnumMap;
import java.util.Map;

public final class ConfigStoreFactory {

    // System property naming the seed file of the MEMORY store (absent: empty store).
    public static final String SEED_PROPERTY = "pelvanix.store.seed";

    public enum StoreType {
        MEMORY
    }

    private static final ConfigStoreFactory INSTANCE = new ConfigStoreFactory();

    private final Map<StoreType, ConfigStore> stores = new EnumMap<>(StoreType.class);

    private ConfigStoreFactory() {
    }

    public static ConfigStoreFactory getInstance() {
        return INSTANCE;
    }

    public synchronized ConfigStore getOrCreateStore(StoreType type) {
        return stores.computeIfAbsent(type, t -> new MemoryConfigStore(System.getProperty(SEED_PROPERTY)));
    }
}
