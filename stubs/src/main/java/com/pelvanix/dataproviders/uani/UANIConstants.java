// Stand-in for the maker's data-provider library (not available): names of the CSV files of a UANI upload zip.
package com.pelvanix.dataproviders.uani;

public class UANIConstants {
    public static final String SWITCH_FILENAME = "switch.csv";
    public static final String PEER_DEVICE_FILENAME = "peer-devices.csv";
    public static final String SWITCH_PORT_FILENAME = "switch-ports.csv";
    public static final String PORT_CHANNEL_FILENAME = "port-channels.csv";
    public static final String VRF_FILENAME = "vrfs.csv";
    public static final String ROUTER_INTERFACE_FILENAME = "router-interfaces.csv";
    public static final String ROUTES_FILENAME = "routes.csv";
    public static final String NEIGHBORS_FILENAME = "neighbors.csv";
    public static final String MAC_TABLE_FILENAME = "mac-address-table.csv";
    public static final String L2BRIDGES_FILENAME = "l2-bridges.csv";
}
