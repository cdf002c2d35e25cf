// Stand-in for the maker's model library (not available): bag of name/value properties.
package com.pelvanix.model.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PropertyBag implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<PropertyValue> propertyValues = new ArrayList<>();

    public void addPropertyValue(PropertyValue propertyValue) {
        propertyValues.add(propertyValue);
    }
}
