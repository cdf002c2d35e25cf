// Stand-in for the maker's common library (not available): reads host facts with shell commands.
package com.pelvanix.common.utils;

import com.pelvanix.common.LinuxCommandExecutor;

public class NodeInfoFetcher {
    private final LinuxCommandExecutor commandExecutor;

    public NodeInfoFetcher(LinuxCommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    public String getHostname(long timeoutMillis) throws Exception {
        return commandExecutor.execute("hostname", timeoutMillis).trim();
    }

    /** First address reported by "hostname -I". */
    public String getIpAddress(long timeoutMillis) throws Exception {
        String[] addresses = commandExecutor.execute("hostname -I", timeoutMillis).trim().split("\\s+");
        if (addresses.length == 0 || addresses[0].isEmpty()) {
            throw new IllegalStateException("No IP address reported by the host");
        }
        return addresses[0];
    }

    public int getAvailableProcessors(long timeoutMillis) throws Exception {
        return Integer.parseInt(commandExecutor.execute("nproc", timeoutMillis).trim());
    }

    /** MemTotal of /proc/meminfo in bytes. */
    public long getRamInBytes(long timeoutMillis) throws Exception {
        String line = commandExecutor.execute("grep MemTotal /proc/meminfo", timeoutMillis).trim();
        String[] parts = line.split("\\s+");
        return Long.parseLong(parts[1]) * 1024L;
    }
}
