// Stand-in for the maker's model library (not available): model keys and references by guid, from the config store.
package com.pelvanix.model.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;

public final class ModelUtils {

    private ModelUtils() {
    }

    // null when the guid is null.
    public static Reference createRef(int customerId, String guid, ObjectType objectType, ConfigStore configStore) {
        return guid == null ? null : new Reference(getOrCreateModelKey(customerId, guid, objectType, configStore));
    }

    // null when no object id is registered for the guid.
    public static ModelKey getModelKey(int customerId, String guid, ObjectType objectType, ConfigStore configStore) {
        Long objectId = guid == null ? null : Futures.getUnchecked(configStore.getObjectId(customerId, guid));
        return objectId == null ? null : ModelKey.create(customerId, objectType.getNumber(), objectId);
    }

    public static ModelKey getOrCreateModelKey(int customerId, String guid, ObjectType objectType,
                                               ConfigStore configStore) {
        return ModelKey.create(customerId, objectType.getNumber(), configStore.getOrCreateObjectId(customerId, guid));
    }
}
