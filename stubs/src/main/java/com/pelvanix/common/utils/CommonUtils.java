// Stand-in for the maker's common library (not available): identity from system properties, host facts from the
// JDK, JSON with Jackson and key names. System properties: iid (default: host name), did (default "local-deployment"),
// deploymentType (onprem|saas, default onprem), superTenantId (default 0 = none), platformClusterHostNames
// (comma separated, default none), env, setup, reportingEnabled.
package com.pelvanix.common.utils;

import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelvanix.common.DeploymentType;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.slf4j.Logger;

public final class CommonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final String CLASS_PROPERTY = "@class";
    private static final String ALLOWED_CLASS_PREFIX = "com.pelvanix.";
    private static volatile boolean healthMonitoringInstalled;

    private CommonUtils() {
    }

    public static String getDIDFromSystemProperties() {
        return System.getProperty("did", "local-deployment");
    }

    public static String getIIDFromSystemProperties() {
        String iid = System.getProperty("iid");
        if (iid != null && !iid.isEmpty()) {
            return iid;
        }
        try {
            return getHostname();
        } catch (UnknownHostException e) {
            return "platform-1";
        }
    }

    public static DeploymentType getDeploymentType() {
        return DeploymentType.valueOf(System.getProperty("deploymentType", DeploymentType.onprem.name()));
    }

    public static int getSuperTenantId() {
        return Integer.getInteger("superTenantId", 0);
    }

    /** Customer ids reserved for the system: 0 and below, and the super tenant. */
    public static boolean isSystemCid(int cid) {
        return cid <= 0 || cid == getSuperTenantId();
    }

    /** Registers JVM memory, GC and thread gauges in the metric registry (once). */
    public static synchronized void installHealthMonitoring() {
        if (healthMonitoringInstalled) {
            return;
        }
        PelvanixMetrics.registry().registerAll("jvm.memory", new MemoryUsageGaugeSet());
        PelvanixMetrics.registry().registerAll("jvm.gc", new GarbageCollectorMetricSet());
        PelvanixMetrics.registry().registerAll("jvm.threads", new ThreadStatesGaugeSet());
        healthMonitoringInstalled = true;
    }

    public static String getHostname() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    /** First non-loopback IPv4 address of an interface that is up; else the address of the local host name. */
    public static String getLocalIPv4Address() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String resolveIP(String hostname) throws UnknownHostException {
        return InetAddress.getByName(hostname).getHostAddress();
    }

    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getRamInBytes() {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
        }
        return Runtime.getRuntime().maxMemory();
    }

    public static String getPlatformClusterHostNames() {
        return System.getProperty("platformClusterHostNames", "");
    }

    public static boolean isPlatformCluster() {
        return getPlatformClusterHostNames().split(",").length > 1;
    }

    /** The first host of the platform cluster (or the only platform) is platform 1. */
    public static boolean isPlatform1() {
        if (!isPlatformCluster()) {
            return true;
        }
        String first = getPlatformClusterHostNames().split(",")[0].trim();
        try {
            return first.equalsIgnoreCase(getHostname()) || first.equals(getLocalIPv4Address());
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static Map<String, String> getMetricTags() {
        Map<String, String> tags = new HashMap<>();
        tags.put("env", System.getProperty("env", getDeploymentType().name()));
        tags.put("setup", System.getProperty("setup", getDIDFromSystemProperties()));
        return tags;
    }

    public static boolean isReportingEnabled() {
        return Boolean.getBoolean("reportingEnabled");
    }

    public static void logException(Logger logger, Throwable e, String message) {
        logger.error(message, e);
    }

    public static boolean findClassInCauses(Throwable throwable, Class<?>[] classes) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            for (Class<?> cls : classes) {
                if (cls.isInstance(t)) {
                    return true;
                }
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    public static void closeQuietly(AutoCloseable... closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                    // quietly
                }
            }
        }
    }

    public static String getStatusKey(String deploymentId, String nodeId, String statusName) {
        return "Status:" + deploymentId + ":" + nodeId + ":" + statusName;
    }

    public static String getDiskSpacePredictionKey(String nodeId) {
        return "DiskSpacePrediction:" + nodeId;
    }

    public static String getKeyForUrls() {
        return "PlatformUrls";
    }

    public static String getExternalServersKey() {
        return "ExternalServers";
    }

    /** JSON of the object; objects other than maps, collections and plain values carry their class in "@class". */
    public static String serializeToJson(Object object) {
        JsonNode tree = MAPPER.valueToTree(object);
        if (tree instanceof ObjectNode && object != null && !(object instanceof Map)) {
            ObjectNode withClass = MAPPER.createObjectNode();
            withClass.put(CLASS_PROPERTY, object.getClass().getName());
            withClass.setAll((ObjectNode) tree);
            tree = withClass;
        }
        return writeJson(tree);
    }

    public static String serializeToJsonNoMeta(Object object) {
        return writeJson(object);
    }

    /** Reverse of serializeToJson: an object with "@class" (a com.pelvanix class) becomes that class, else maps/lists. */
    public static Object parseObjectFromJson(String json) {
        try {
            JsonNode tree = MAPPER.readTree(json);
            if (tree instanceof ObjectNode && tree.hasNonNull(CLASS_PROPERTY)) {
                String className = tree.get(CLASS_PROPERTY).asText();
                if (!className.startsWith(ALLOWED_CLASS_PREFIX)) {
                    throw new IllegalArgumentException("Class not allowed in JSON: " + className);
                }
                ((ObjectNode) tree).remove(CLASS_PROPERTY);
                return MAPPER.treeToValue(tree, Class.forName(className));
            }
            return MAPPER.treeToValue(tree, Object.class);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot parse JSON object", e);
        }
    }

    /** Flattens a JSON document into "a.b.c" / "list[0]" keys with plain Java values. */
    public static Map<String, Object> flattenJson(byte[] json) {
        try {
            Map<String, Object> result = new LinkedHashMap<>();
            flatten("", MAPPER.readTree(json), result);
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot parse JSON", e);
        }
    }

    private static void flatten(String prefix, JsonNode node, Map<String, Object> result) throws IOException {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                flatten(prefix.isEmpty() ? field.getKey() : prefix + "." + field.getKey(), field.getValue(), result);
            }
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                flatten(prefix + "[" + i + "]", node.get(i), result);
            }
        } else {
            result.put(prefix, MAPPER.treeToValue(node, Object.class));
        }
    }

    private static String writeJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot serialise to JSON", e);
        }
    }

    /** Host part of a URL or of "host[:port][/path]". */
    public static String extractHostname(String urlOrHost) {
        if (urlOrHost == null) {
            return null;
        }
        String value = urlOrHost.trim();
        if (value.contains("://")) {
            try {
                String host = URI.create(value).getHost();
                if (host != null) {
                    return host;
                }
            } catch (IllegalArgumentException e) {
                // handled below
            }
            value = value.substring(value.indexOf("://") + 3);
        }
        int at = value.lastIndexOf('@');
        if (at >= 0) {
            value = value.substring(at + 1);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            return end > 0 ? value.substring(1, end) : value;
        }
        int colon = value.indexOf(':');
        if (colon >= 0 && colon == value.lastIndexOf(':')) {
            value = value.substring(0, colon);
        }
        return value;
    }

    public static String getHost(String urlOrHost) {
        return extractHostname(urlOrHost);
    }

    /** True when version v2 is greater than or equal to version v1 (dot-separated numeric parts). */
    public static boolean versionGreaterOrEqual(String v1, String v2) {
        return compareVersions(v2, v1) >= 0;
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("[.\\-]");
        String[] pb = b.split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int cmp;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                cmp = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            } else {
                cmp = x.compareTo(y);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }
}
