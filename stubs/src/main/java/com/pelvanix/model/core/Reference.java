// Stand-in for the maker's model library (not available): reference to another entity by its model key.
package com.pelvanix.model.core;

import com.google.common.base.Optional;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStoreFactory;
import java.io.Serializable;
import java.util.SortedSet;

public class Reference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ModelKey modelKey;

    public Reference(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    // The GUID the referenced object id was allocated for (null when unknown).
    public String getObjectGuid() {
        Optional<SortedSet<String>> guids = ConfigStoreFactory.getInstance()
                .getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY)
                .getObjectGUIDForId(modelKey.getCustomerId(), modelKey.getObjectId());
        return guids.isPresent() && !guids.get().isEmpty() ? guids.get().first() : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Reference && modelKey.equals(((Reference) o).modelKey);
    }

    @Override
    public int hashCode() {
        return modelKey.hashCode();
    }

    @Override
    public String toString() {
        return "Reference(" + modelKey + ")";
    }
}
