// Stand-in for the maker's resource manager (not available): gives the annotation schema.
package com.pelvanix.resourcemanager;

import com.pelvanix.model.metamodel.Schema;

public final class AnnotationSchemaFactory {

    private AnnotationSchemaFactory() {
    }

    public static Schema getSchema() {
        return new Schema();
    }
}
