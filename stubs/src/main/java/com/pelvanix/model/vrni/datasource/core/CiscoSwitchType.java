// Stand-in for the maker's model library (not available): Cisco switch models.
package com.pelvanix.model.vrni.datasource.core;

public enum CiscoSwitchType {
    NEXUS_3K, NEXUS_5K, NEXUS_6K, NEXUS_7K, NEXUS_9K,
    CATALYST_3000, CATALYST_4500, CATALYST_6500,
    CISCOASA, CISCOASRISR
}
