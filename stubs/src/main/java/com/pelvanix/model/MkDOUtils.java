// Stand-in for the maker's model library (not available): model key to protobuf data object.
package com.pelvanix.model;

import com.google.protobuf.StringValue;
import com.pelvanix.model.core.system.ModelKey;

public final class MkDOUtils {

    private MkDOUtils() {
    }

    public static StringValue mkDO(ModelKey modelKey) {
        return StringValue.of(modelKey.getKey());
    }
}
