// Stand-in for the maker's metrics library (not available): round-trip time (ms) from this platform node to the
// first platform node of the cluster, measured with ping.
package com.pelvanix.healthandmetrics.node;

import com.pelvanix.common.LinuxCommandExecutor;
import com.pelvanix.common.utils.CommonUtils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkLatencyProvider {
    private static final long TIMEOUT_MILLIS = 15_000;
    private static final Pattern RTT = Pattern.compile("=\\s*([\\d.]+)/([\\d.]+)/([\\d.]+)");
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.:_-]+");

    public static class NetworkLatencyStats {
        public float rttavg;
        public float rttmax;
    }

    private NetworkLatencyProvider() {
    }

    public static NetworkLatencyStats getNetworkLatencyStats(LinuxCommandExecutor executor) throws Exception {
        String target = CommonUtils.getPlatformClusterHostNames().split(",")[0].trim();
        if (!HOST.matcher(target).matches()) {
            return null;
        }
        String output = executor.execute("ping -c 3 -q " + target, TIMEOUT_MILLIS);
        Matcher m = RTT.matcher(output);
        if (!m.find()) {
            return null;
        }
        NetworkLatencyStats stats = new NetworkLatencyStats();
        stats.rttavg = Float.parseFloat(m.group(2));
        stats.rttmax = Float.parseFloat(m.group(3));
        return stats;
    }
}
