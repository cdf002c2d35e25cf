// Stand-in for the maker's model library (not available): Brocade switch models.
package com.pelvanix.model.vrni.datasource.core;

public enum BrocadeSwitchType {
    MLX, VDX
}
