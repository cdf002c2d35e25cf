// Stand-in for the maker's storage library (not available): lookups by guid on a session.
package com.pelvanix.storage.session;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.ModelUtils;

public class SessionUtils {

    private final ISession session;

    public SessionUtils(ISession session) {
        this.session = session;
    }

    public ListenableFuture<Object> get(int customerId, String guid, ObjectType objectType, String property)
            throws Exception {
        ModelKey modelKey = getModelKey(customerId, guid, objectType);
        return modelKey == null ? Futures.immediateFuture(null) : session.get(modelKey, property);
    }

    public ModelKey getModelKey(int customerId, String guid, ObjectType objectType) throws Exception {
        return ModelUtils.getModelKey(customerId, guid, objectType, session.getConfigStore());
    }
}
