// Stand-in for the maker's model library (not available): VM count of one object type.
package com.pelvanix.model.vrni.datasource.core;

import com.pelvanix.model.protobufs.ObjectType;

import java.io.Serializable;

public class VMCountHolder implements Serializable {

    private static final long serialVersionUID = 1L;
    private final ObjectType type;
    private final int count;

    public VMCountHolder(ObjectType type, int count) {
        this.type = type;
        this.count = count;
    }
}
