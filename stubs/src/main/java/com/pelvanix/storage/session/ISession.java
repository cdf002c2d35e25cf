// Stand-in for the maker's storage library (not available): read session over the stored model.
package com.pelvanix.storage.session;

import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;

public interface ISession {

    // The stored object (a copy), or null.
    ListenableFuture<Object> get(ModelKey modelKey, String property);

    ListenableFuture<Iterable<ModelKey>> getAllModelKeys(int customerId, ObjectType objectType, String property);

    ConfigStore getConfigStore();
}
