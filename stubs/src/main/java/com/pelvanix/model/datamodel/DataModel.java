// Stand-in for the maker's model library (not available): the loaded data model; only its (empty) index mappings are asked for.
package com.pelvanix.model.datamodel;

import java.util.Collections;
import java.util.Map;

public class DataModel {

    public Map<String, Object> getNestedMappings() {
        return Collections.emptyMap();
    }
}
