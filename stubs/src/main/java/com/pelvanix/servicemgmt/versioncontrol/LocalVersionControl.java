// Stand-in for the maker's service-management library (not available): node version and upgrade-check status per
// node, and the upgrade target manifest, kept Base64-encoded in the key-value store (system namespace).
package com.pelvanix.servicemgmt.versioncontrol;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Base64;

public class LocalVersionControl {
    private static final int SYSTEM_CID = 0;

    public static void setNodeVersionStatus(ConfigStore.KeyValueStore kv, String deploymentId, String nodeId,
            NodeVersionStatus status) throws Exception {
        put(kv, nodeKey(deploymentId, nodeId, NodeVersionStatus.class), status);
    }

    public static NodeVersionStatus getNodeVersionStatus(ConfigStore.KeyValueStore kv, String deploymentId,
            String nodeId) throws Exception {
        return read(kv, nodeKey(deploymentId, nodeId, NodeVersionStatus.class), NodeVersionStatus.parser());
    }

    public static void deleteNodeVersionStatus(ConfigStore.KeyValueStore kv, String deploymentId, String nodeId)
            throws Exception {
        kv.delete(SYSTEM_CID, nodeKey(deploymentId, nodeId, NodeVersionStatus.class)).get();
    }

    public static void setUpgradeCheckStatus(ConfigStore.KeyValueStore kv, String deploymentId, String nodeId,
            UpgradeCheckStatus status) throws Exception {
        put(kv, nodeKey(deploymentId, nodeId, UpgradeCheckStatus.class), status);
    }

    public static void deleteUpgradeCheckStatus(ConfigStore.KeyValueStore kv, String deploymentId, String nodeId)
            throws Exception {
        kv.delete(SYSTEM_CID, nodeKey(deploymentId, nodeId, UpgradeCheckStatus.class)).get();
    }

    /**
     * The manifest stored under "<deploymentId>:UpgradeTargetManifest", or null when there is none.
     */
    public static ReleaseManifest getUpgradeTargetManifest(ConfigStore.KeyValueStore kv, String deploymentId)
            throws Exception {
        return read(kv, deploymentId + ":UpgradeTargetManifest", ReleaseManifest.parser());
    }

    private static String nodeKey(String deploymentId, String nodeId, Class<?> type) {
        return deploymentId + ":" + nodeId + ":" + type.getSimpleName();
    }

    private static void put(ConfigStore.KeyValueStore kv, String key, Message message) throws Exception {
        kv.set(SYSTEM_CID, key, Base64.getEncoder().encodeToString(message.toByteArray()), Long.MAX_VALUE).get();
    }

    private static <T> T read(ConfigStore.KeyValueStore kv, String key, Parser<T> parser) throws Exception {
        String value = kv.get(SYSTEM_CID, key).get();
        if (value == null || value.isEmpty()) {
            return null;
        }
        return parser.parseFrom(Base64.getDecoder().decode(value));
    }
}
