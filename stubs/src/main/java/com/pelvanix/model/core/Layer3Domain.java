// Stand-in for the maker's model library (not available): layer-3 domain entity.
package com.pelvanix.model.core;

public class Layer3Domain extends BaseCoreEntity {

    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_DOMAIN = "default-layer3-domain";
}
