// Stand-in for the maker's common library (not available): runs a shell command on this host with ProcessBuilder.
package com.pelvanix.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class LinuxCommandExecutor {

    /** Runs the command with /bin/sh -c and returns its standard output; fails on timeout or a non-zero exit. */
    public String execute(String command, long timeoutMillis) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> copy(process.getInputStream(), out), "cmd-output-reader");
        reader.setDaemon(true);
        reader.start();
        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new IOException("Command timed out after " + timeoutMillis + " ms: " + command);
        }
        reader.join(timeoutMillis);
        String output;
        synchronized (out) {
            output = out.toString(StandardCharsets.UTF_8);
        }
        if (process.exitValue() != 0) {
            throw new IOException("Command exited with " + process.exitValue() + ": " + command);
        }
        return output;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[8192];
        try (InputStream is = in) {
            int n;
            while ((n = is.read(buf)) > 0) {
                synchronized (out) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException ignored) {
            // the process ended or was killed
        }
    }
}
