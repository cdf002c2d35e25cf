// Stand-in for the maker's common library (not available): runs host scripts/commands with ProcessBuilder and keeps
// support bundles in a local directory (system property supportBundleDir, default <tmp>/support-bundles) with
// "local" and "published" sub-directories. The bundle script (system property supportBundleScript) belongs to the
// appliance and is not shipped here.
package com.pelvanix.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScriptUtils {
    private static final Logger logger = LoggerFactory.getLogger(ScriptUtils.class);
    private static final long DEFAULT_SUPPORT_BUNDLE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(30);
    private static final String DEFAULT_SUPPORT_BUNDLE_SCRIPT =
            "/home/ubuntu/build-target/support/create-support-bundle.sh";

    private ScriptUtils() {
    }

    public static int runScript(String scriptPath) throws Exception {
        return run(new ProcessBuilder(scriptPath), 0);
    }

    public static int runCommand(String command) throws Exception {
        return run(new ProcessBuilder("/bin/sh", "-c", command), 0);
    }

    public static long getSupportBundleScriptTimeout(IPolicyManager policyManager, int customerId) {
        Object timeout = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value,
                IPolicyManager.PROPERTY.SUPPORT_BUNDLE_SCRIPT_TIMEOUT_MILLIS.value,
                (Object) DEFAULT_SUPPORT_BUNDLE_TIMEOUT_MILLIS);
        try {
            return timeout == null ? DEFAULT_SUPPORT_BUNDLE_TIMEOUT_MILLIS : Long.parseLong(timeout.toString().trim());
        } catch (NumberFormatException e) {
            return DEFAULT_SUPPORT_BUNDLE_TIMEOUT_MILLIS;
        }
    }

    public static String getSupportBundleFilename(String nodeType, String nodeId, String requestId) {
        return String.format("%s-%s-%s.tar.gz", nodeType, nodeId, requestId);
    }

    public static String getSupportBundlePath(String fileName) {
        return localDir().resolve(fileName).toString();
    }

    /** Runs the bundle script with the output path as argument; the bundle path, or null when it failed. */
    public static String createSupportBundle(String nodeType, String nodeId, String requestId, long timeoutMillis) {
        String bundlePath = getSupportBundlePath(getSupportBundleFilename(nodeType, nodeId, requestId));
        String script = System.getProperty("supportBundleScript", DEFAULT_SUPPORT_BUNDLE_SCRIPT);
        try {
            Files.createDirectories(localDir());
            int ret = run(new ProcessBuilder(script, bundlePath), timeoutMillis);
            if (ret == 0 && new File(bundlePath).isFile()) {
                return bundlePath;
            }
            logger.error("Support bundle script {} exited with {} for {}", script, ret, bundlePath);
        } catch (Exception e) {
            logger.error("Support bundle script {} failed for {}", script, bundlePath, e);
        }
        return null;
    }

    /** Moves a bundle into the published directory. */
    public static void publishSupportBundle(String path) throws IOException {
        Path source = Paths.get(path);
        Files.createDirectories(publishedDir());
        Files.move(source, publishedDir().resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        logger.info("Published support bundle {}", source.getFileName());
    }

    public static void evictLocalSupportBundles(String nodeType, String nodeId, List<String> evictionRequestIds,
            Integer maxFiles) throws IOException {
        evict(localDir(), nodeType, nodeId, evictionRequestIds, maxFiles);
    }

    public static void evictPublishedSupportBundles(String nodeType, String nodeId, List<String> evictionRequestIds,
            Integer maxFiles) throws IOException {
        evict(publishedDir(), nodeType, nodeId, evictionRequestIds, maxFiles);
    }

    /** Deletes the bundles of the listed requests, then keeps at most maxFiles (newest) bundles of the node. */
    private static void evict(Path dir, String nodeType, String nodeId, List<String> evictionRequestIds,
            Integer maxFiles) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        if (evictionRequestIds != null) {
            for (String requestId : evictionRequestIds) {
                Files.deleteIfExists(dir.resolve(getSupportBundleFilename(nodeType, nodeId, requestId)));
            }
        }
        if (maxFiles == null || maxFiles < 0) {
            return;
        }
        String prefix = String.format("%s-%s-", nodeType, nodeId);
        List<Path> bundles;
        try (Stream<Path> files = Files.list(dir)) {
            bundles = files.filter(p -> p.getFileName().toString().startsWith(prefix))
                    .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        for (Path old : bundles.subList(Math.min(maxFiles, bundles.size()), bundles.size())) {
            logger.info("Evicting support bundle {}", old);
            Files.deleteIfExists(old);
        }
    }

    private static int run(ProcessBuilder builder, long timeoutMillis) throws IOException, InterruptedException {
        logger.info("Running {}", builder.command());
        Process process = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (timeoutMillis > 0 && !process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new IOException("Timed out after " + timeoutMillis + " ms: " + builder.command());
        }
        int ret = process.waitFor();
        logger.info("{} exited with {}", builder.command(), ret);
        return ret;
    }

    private static Path baseDir() {
        return Paths.get(System.getProperty("supportBundleDir",
                Paths.get(System.getProperty("java.io.tmpdir"), "support-bundles").toString()));
    }

    private static Path localDir() {
        return baseDir().resolve("local");
    }

    private static Path publishedDir() {
        return baseDir().resolve("published");
    }
}
