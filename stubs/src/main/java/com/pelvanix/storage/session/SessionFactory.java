// Stand-in for the maker's storage library (not available): creates read sessions over a config store.
package com.pelvanix.storage.session;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import java.util.ArrayList;
import java.util.List;

public final class SessionFactory {

    private static final SessionFactory INSTANCE = new SessionFactory();

    private SessionFactory() {
    }

    public static SessionFactory getInstance() {
        return INSTANCE;
    }

    // The memory store keeps the latest state only, so the session reads that.
    public ISession getInitTimeSession(ConfigStore configStore, DataModel dataModel, long time) {
        return new ISession() {
            @Override
            public ListenableFuture<Object> get(ModelKey modelKey, String property) {
                return Futures.immediateFuture(configStore.getEntity(modelKey, property));
            }

            @Override
            public ListenableFuture<Iterable<ModelKey>> getAllModelKeys(int customerId, ObjectType objectType,
                                                                        String property) {
                List<ModelKey> keys = new ArrayList<>();
                configStore.listEntities(customerId, objectType.getNumber(), property)
                        .forEach(mk -> keys.add(mk.getModelKey()));
                return Futures.immediateFuture(keys);
            }

            @Override
            public ConfigStore getConfigStore() {
                return configStore;
            }
        };
    }
}
