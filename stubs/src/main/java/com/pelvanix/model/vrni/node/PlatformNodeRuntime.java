// Stand-in for the maker's model library (not available): runtime state of a platform node.
package com.pelvanix.model.vrni.node;

public class PlatformNodeRuntime extends InfraNodeRuntime {

    private static final long serialVersionUID = 1L;
}
