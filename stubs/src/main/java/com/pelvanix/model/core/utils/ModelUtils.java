// Stand-in for the maker's model library (not available): dpId parsing and small model helpers.
package com.pelvanix.model.core.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;

public final class ModelUtils {

    // Data source kind (the dpId prefix, a SupportedDataSourceEnum name) -> object type of its entity.
    private static final Map<String, ObjectType> DATA_SOURCE_TYPES = new HashMap<>();
    // GENERICSWITCH sub type (second dpId token) -> object type; other sub types are Infoblox.
    private static final Map<String, ObjectType> GENERIC_SWITCH_TYPES = new HashMap<>();

    static {
        put(DATA_SOURCE_TYPES, ObjectType.VCENTER_DATA_SOURCE, "VCENTER");
        put(DATA_SOURCE_TYPES, ObjectType.FLOW_DATA_SOURCE, "FLOWVDS", "FLOWPHYSICAL", "FLOWAWS");
        put(DATA_SOURCE_TYPES, ObjectType.NSXV_DATA_SOURCE, "NSX");
        put(DATA_SOURCE_TYPES, ObjectType.NSXT_DATA_SOURCE, "NSXT");
        put(DATA_SOURCE_TYPES, ObjectType.NSX_CONTROLLER_DATA_SOURCE, "NSXCONTROLLER");
        put(DATA_SOURCE_TYPES, ObjectType.NSX_EDGE_DATA_SOURCE, "EDGE");
        put(DATA_SOURCE_TYPES, ObjectType.CISCO_SWITCH_DATA_SOURCE, "CISCOCATALYST3750", "CISCOCATALYST4500",
                "CISCOCATALYST6500", "CISCON1K", "CISCON3K", "CISCON5K", "CISCON6K", "CISCON7K", "CISCON9K");
        put(DATA_SOURCE_TYPES, ObjectType.ARISTA_SWITCH_DATA_SOURCE, "ARISTASWITCH");
        put(DATA_SOURCE_TYPES, ObjectType.BROCADE_SWITCH_DATA_SOURCE, "BROCADESWITCH");
        put(DATA_SOURCE_TYPES, ObjectType.JUNIPER_SWITCH_DATA_SOURCE, "JUNIPERSWITCH");
        put(DATA_SOURCE_TYPES, ObjectType.DELL_SWITCH_DATA_SOURCE, "DELLSWITCH", "FORCE10MXL10", "FORCE10S3K",
                "FORCE10S4K", "FORCE10S6K");
        put(DATA_SOURCE_TYPES, ObjectType.HPVC_MANAGER_DATA_SOURCE, "HPVIRTUALCONNECT");
        put(DATA_SOURCE_TYPES, ObjectType.HP_ONEVIEW_MANAGER_DATA_SOURCE, "HPONEVIEW");
        put(DATA_SOURCE_TYPES, ObjectType.UCS_MANAGER_DATA_SOURCE, "CISCOUCS");
        put(DATA_SOURCE_TYPES, ObjectType.CISCO_UCSFI_DATA_SOURCE, "CISCOUCSFI");
        put(DATA_SOURCE_TYPES, ObjectType.CISCO_ACI_DATA_SOURCE, "CISCOACI");
        put(DATA_SOURCE_TYPES, ObjectType.PAN_DATA_SOURCE, "PAN");
        put(DATA_SOURCE_TYPES, ObjectType.CHECKPOINT_DATA_SOURCE, "CHECKPOINT");
        put(DATA_SOURCE_TYPES, ObjectType.FORTINET_DATA_SOURCE, "FORTINET");
        put(DATA_SOURCE_TYPES, ObjectType.AWS_DATA_SOURCE, "AWS");
        put(DATA_SOURCE_TYPES, ObjectType.AZURE_DATA_SOURCE, "AZURE");
        put(DATA_SOURCE_TYPES, ObjectType.INFOBLOXDNS_DATA_SOURCE, "INFOBLOXDNS");
        put(DATA_SOURCE_TYPES, ObjectType.LOG_INSIGHT_DATA_SOURCE, "LOGINSIGHT");
        put(DATA_SOURCE_TYPES, ObjectType.POLICY_MGR_DATA_SOURCE, "POLICYMANAGER");
        put(DATA_SOURCE_TYPES, ObjectType.VELOCLOUD_DATA_SOURCE, "VELOCLOUD");
        put(DATA_SOURCE_TYPES, ObjectType.KUBERNETES_DATA_SOURCE, "KUBERNETES", "OPENSHIFT");
        put(DATA_SOURCE_TYPES, ObjectType.PKS_DATA_SOURCE, "PKS");
        put(DATA_SOURCE_TYPES, ObjectType.SERVICE_NOW_DATA_SOURCE, "SERVICENOW");
        put(DATA_SOURCE_TYPES, ObjectType.NETOPA_DATA_SOURCE, "NETOPA");
        put(DATA_SOURCE_TYPES, ObjectType.HCX_DATA_SOURCE, "HCX");

        put(GENERIC_SWITCH_TYPES, ObjectType.BROCADE_SWITCH_DATA_SOURCE, "MLX");
        put(GENERIC_SWITCH_TYPES, ObjectType.F5_BIGIP_DATA_SOURCE, "BIGIP");
        put(GENERIC_SWITCH_TYPES, ObjectType.HPE_DATA_SOURCE, "HPE");
        put(GENERIC_SWITCH_TYPES, ObjectType.HUAWEI_DATA_SOURCE, "HUAWEI");
        put(GENERIC_SWITCH_TYPES, ObjectType.UANI_DATA_SOURCE, "UANI");
        put(GENERIC_SWITCH_TYPES, ObjectType.CISCO_SWITCH_DATA_SOURCE, "CISCOASA", "CISCOASRISR");
        put(GENERIC_SWITCH_TYPES, ObjectType.DELL_SWITCH_DATA_SOURCE, "DELLOS10");
        put(GENERIC_SWITCH_TYPES, ObjectType.MELLANOX_DATA_SOURCE, "MELLANOX");
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ModelUtils() {
    }

    private static void put(Map<String, ObjectType> map, ObjectType type, String... names) {
        for (String name : names) {
            map.put(name, type);
        }
    }

    // dpId = "<SupportedDataSourceEnum name>_<identifier>" (GENERICSWITCH: "GENERICSWITCH_<SUB TYPE>_<host>").
    // Right side: the entity type name (here the object type name; the store finds objects by guid and class).
    public static Pair<ObjectType, String> getObjectTypeEntityTypePair(String dpId) {
        String[] tokens = dpId.split("_", 3);
        ObjectType type;
        if ("GENERICSWITCH".equals(tokens[0])) {
            type = tokens.length == 3
                    ? GENERIC_SWITCH_TYPES.getOrDefault(tokens[1], ObjectType.INFOBLOXDNS_DATA_SOURCE)
                    : ObjectType.INFOBLOXDNS_DATA_SOURCE;
        } else {
            type = tokens.length > 1 ? DATA_SOURCE_TYPES.get(tokens[0]) : null;
        }
        if (type == null) {
            throw new IllegalArgumentException("Not a data source id: " + dpId);
        }
        return Pair.of(type, type.name());
    }

    // True when the guid has the form of a data source id.
    public static boolean isDataSourceId(String guid) {
        int sep = guid == null ? -1 : guid.indexOf('_');
        return sep > 0 && (DATA_SOURCE_TYPES.containsKey(guid.substring(0, sep))
                || "GENERICSWITCH".equals(guid.substring(0, sep)));
    }

    public static String getDefaultNodeName(boolean isProxy, String ip) {
        return (isProxy ? "collector-" : "platform-") + ip;
    }

    public static Map<String, String> parseInterfaceTypeMapping(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, String>>() { });
        } catch (IOException e) {
            throw new UncheckedIOException("Invalid interface type mapping: " + json, e);
        }
    }
}
