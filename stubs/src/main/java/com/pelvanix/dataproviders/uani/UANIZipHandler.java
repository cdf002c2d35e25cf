// Stand-in for the maker's data-provider library (not available): extracts an uploaded UANI zip into a temporary
// directory, refusing entries outside it and entries compressed beyond the allowed ratio (zip bombs).
package com.pelvanix.dataproviders.uani;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.validation.ValidationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UANIZipHandler {
    private static final Logger logger = LoggerFactory.getLogger(UANIZipHandler.class);

    private final double allowedCompressionRatio;

    public UANIZipHandler(double allowedCompressionRatio) {
        this.allowedCompressionRatio = allowedCompressionRatio;
    }

    public String getUaniTmpExtractedPath(String zipPath) throws Exception {
        Path dir = Files.createTempDirectory("uani-");
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                extract(zip, entries.nextElement(), dir);
            }
        } catch (Exception e) {
            FileUtils.deleteQuietly(dir.toFile());
            throw e;
        }
        return dir.toString();
    }

    public void deleteTmpDirectory(String path) {
        if (path != null && !FileUtils.deleteQuietly(new File(path))) {
            logger.warn("Could not delete {}", path);
        }
    }

    private void extract(ZipFile zip, ZipEntry entry, Path dir) throws IOException {
        Path target = dir.resolve(entry.getName()).normalize();
        if (!target.startsWith(dir) || target.equals(dir)) {
            throw new ValidationException(String.format("Invalid entry %s in zip", entry.getName()));
        }
        if (entry.isDirectory()) {
            Files.createDirectories(target);
            return;
        }
        Files.createDirectories(target.getParent());
        // Bytes allowed from this entry: compressed size / ratio; real bytes are counted, not the declared size.
        long compressed = Math.max(entry.getCompressedSize(), 1);
        double limit = allowedCompressionRatio > 0 ? compressed / allowedCompressionRatio : Double.MAX_VALUE;
        long written = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                written += n;
                if (written > limit) {
                    throw new ValidationException(String.format(
                            "File %s in zip is compressed more than allowed", entry.getName()));
                }
                out.write(buffer, 0, n);
            }
        }
    }
}
