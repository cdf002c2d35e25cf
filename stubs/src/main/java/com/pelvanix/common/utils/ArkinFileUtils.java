// Stand-in for the maker's file-system library (not available): no distributed file system runs here, so both
// file-system types are the local one (java.nio). Paths may be plain or "file:" URIs.
package com.pelvanix.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.stream.Stream;
import org.apache.hadoop.fs.FSDataOutputStream;

public final class ArkinFileUtils {

    public enum FsType {
        DEFAULT,
        LOCAL
    }

    public enum CreateOptions {
        APPEND,
        OVERWRITE
    }

    private ArkinFileUtils() {
    }

    public static InputStream open(String path, FsType fsType) throws IOException {
        return Files.newInputStream(toPath(path));
    }

    public static long getFileSize(String path, FsType fsType) throws IOException {
        return Files.size(toPath(path));
    }

    public static boolean exists(String path, FsType fsType) throws IOException {
        return Files.exists(toPath(path));
    }

    /** Deletes a file, or a directory with its contents; false when nothing was there. */
    public static boolean delete(String path, FsType fsType) throws IOException {
        Path target = toPath(path);
        if (!Files.exists(target)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(target)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
        return true;
    }

    /** Creates the file (and its parent directories); APPEND keeps existing content, otherwise it is replaced. */
    public static FSDataOutputStream create(String path, FsType fsType, EnumSet<CreateOptions> options)
            throws IOException {
        Path target = toPath(path);
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        OutputStream out = options != null && options.contains(CreateOptions.APPEND)
                ? Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                : Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
        return new FSDataOutputStream(out, null);
    }

    private static Path toPath(String path) {
        if (path.startsWith("file:")) {
            return Paths.get(URI.create(path));
        }
        return Paths.get(path);
    }
}
