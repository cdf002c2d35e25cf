// Stand-in for the maker's model library (not available): root of every stored model entity.
package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.io.Serializable;

public class BaseCoreEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum PropertyName {
        _canonical, _runtime, _denorm
    }

    private ModelKey modelKey;
    private String objectGuid;

    public ModelKey getModelKey() {
        return modelKey;
    }

    public void setModelKey(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }
}
