// Stand-in for the maker's model library (not available): one name/value property.
package com.pelvanix.model.core;

import java.io.Serializable;

public class PropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final String value;

    public PropertyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
