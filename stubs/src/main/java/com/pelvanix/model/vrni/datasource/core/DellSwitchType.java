// Stand-in for the maker's model library (not available): Dell switch models.
package com.pelvanix.model.vrni.datasource.core;

public enum DellSwitchType {
    FORCE_10_MXL_10, S4048, Z9100, S6000, POWERCONNECT_8024, DELLOS10
}
