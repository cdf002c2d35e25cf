// Stand-in for the maker's model library (not available): platform node entity.
package com.pelvanix.model.vrni.node;

public class PlatformNode extends InfraNode {

    private static final long serialVersionUID = 1L;
}
