// Stand-in for the maker's model library (not available): key of a stored model object, "<customerId>:<objectType>:<objectId>".
package com.pelvanix.model.core.system;

import java.io.Serializable;

public class ModelKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final int customerId;
    private final int objectType;
    private final long objectId;

    public ModelKey(String key) {
        String[] parts = key.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid model key: " + key);
        }
        this.customerId = Integer.parseInt(parts[0]);
        this.objectType = Integer.parseInt(parts[1]);
        this.objectId = Long.parseLong(parts[2]);
        this.key = key;
    }

    public static ModelKey create(String key) {
        return new ModelKey(key);
    }

    public static ModelKey create(int customerId, int objectType, long objectId) {
        return new ModelKey(customerId + ":" + objectType + ":" + objectId);
    }

    public String getKey() {
        return key;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getObjectType() {
        return objectType;
    }

    public long getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelKey && key.equals(((ModelKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }

    public static class WithTime implements Serializable {

        private static final long serialVersionUID = 1L;

        private final ModelKey modelKey;
        private final long time;

        public WithTime(ModelKey modelKey, long time) {
            this.modelKey = modelKey;
            this.time = time;
        }

        public ModelKey getModelKey() {
            return modelKey;
        }

        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return modelKey + "@" + time;
        }
    }
}
