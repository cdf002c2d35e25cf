// Stand-in for the maker's syslog library (not available): sends a test message (RFC 3164 line over UDP) to a
// syslog server.
package net.arkin.syslog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogSettingsHelper {
    private static final Logger logger = LoggerFactory.getLogger(SyslogSettingsHelper.class);
    // facility user (1), severity notice (5)
    private static final int PRIORITY = 1 * 8 + 5;
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("MMM ppd HH:mm:ss", Locale.ENGLISH);

    public static SyslogTestResult sendMessageToSysLog(String host, int port, String message) {
        if (host == null || host.trim().isEmpty() || port <= 0 || port > 65535) {
            return new SyslogTestResult(false, "Invalid syslog server " + host + ":" + port);
        }
        String line = String.format("<%d>%s %s saasservice: %s", PRIORITY, TIMESTAMP.format(LocalDateTime.now()),
                localHostName(), message);
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host.trim()), port));
            return new SyslogTestResult(true, "Sent to " + host + ":" + port);
        } catch (Exception e) {
            logger.error("Failed to send syslog message to {}:{}", host, port, e);
            return new SyslogTestResult(false, e.getMessage());
        }
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static class SyslogTestResult {
        private final boolean success;
        private final String detail;

        SyslogTestResult(boolean success, String detail) {
            this.success = success;
            this.detail = detail;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return (success ? "success: " : "failure: ") + detail;
        }
    }
}
