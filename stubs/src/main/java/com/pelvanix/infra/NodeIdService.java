// Stand-in for the maker's infra library (not available): node instance id (IID) <-> node GUID, kept in the key-value store.
package com.pelvanix.infra;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.Reference;
import com.pelvanix.storage.config.ConfigStore;

public class NodeIdService {

    private static final String GUID_OF_IID = "NodeIdMapping:guid:";
    private static final String IID_OF_GUID = "NodeIdMapping:iid:";

    private final ConfigStore.KeyValueStore keyValueStore;

    public NodeIdService(ConfigStore configStore) {
        this.keyValueStore = configStore.getKeyValStore();
    }

    // null when unknown.
    public String getGUIDFromIID(int customerId, String iid) {
        return iid == null ? null : Futures.getUnchecked(keyValueStore.get(customerId, GUID_OF_IID + iid));
    }

    // null when unknown.
    public String getIID(Reference nodeRef) {
        String guid = nodeRef.getObjectGuid();
        return guid == null ? null
                : Futures.getUnchecked(keyValueStore.get(nodeRef.getModelKey().getCustomerId(), IID_OF_GUID + guid));
    }

    public void storeMapping(int customerId, String iid, String guid) throws Exception {
        keyValueStore.set(customerId, GUID_OF_IID + iid, guid, Long.MAX_VALUE).get();
        keyValueStore.set(customerId, IID_OF_GUID + guid, iid, Long.MAX_VALUE).get();
    }
}
