// Stand-in for the maker's service-management library (not available): remote service control answering a plain
// status; licensing requests go to a licensing-server stand-in that always refuses (no licence is ever issued).
package com.pelvanix.servicemgmt.remotecontrol;

import com.pelvanix.storage.config.ConfigStore;

import java.io.File;

import javax.servlet.http.HttpServletResponse;

public class RemoteServiceControlImpl {
    private final String savedLogsLocation;
    private final LicensingServerStandIn licensingServer;

    public RemoteServiceControlImpl(ConfigStore.KeyValueStore keyValueStore, String savedLogsLocation,
            String licensingServerBaseUrl, String licensingServerUsername, String licensingServerPassword) {
        this.savedLogsLocation = savedLogsLocation;
        this.licensingServer = new LicensingServerStandIn(licensingServerBaseUrl);
    }

    public Reply getStatus() {
        String[] logs = savedLogsLocation == null ? null : new File(savedLogsLocation).list();
        return new Reply(HttpServletResponse.SC_OK, String.format("status: running%nsaved logs: %s (%d files)%n",
                savedLogsLocation, logs == null ? 0 : logs.length));
    }

    /** A path whose first segment starts with "licens" (licence, license, licensing ...). */
    public boolean isLicensingRequest(String path) {
        String first = path == null ? "" : path.replaceFirst("^/+", "").split("/", 2)[0];
        return first.toLowerCase().startsWith("licens");
    }

    public Reply forwardLicensingRequest(String method, String path) {
        return licensingServer.handle(method, path);
    }

    public static class Reply {
        private final int status;
        private final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }
    }

    private static class LicensingServerStandIn {
        private final String baseUrl;

        LicensingServerStandIn(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        Reply handle(String method, String path) {
            return new Reply(HttpServletResponse.SC_FORBIDDEN, String.format(
                    "Licensing server %s refused %s %s: no licence can be issued%n", baseUrl, method, path));
        }
    }
}
