// Stand-in for the maker's data-provider library (not available): the UANI upload directory of a data provider:
// its lock file (uani.lock) and the timestamped upload sub-directories, of which only the newest is kept.
package com.pelvanix.dataproviders.uani;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UANIDeleteStaleFiles {
    private static final Logger logger = LoggerFactory.getLogger(UANIDeleteStaleFiles.class);
    private static final String LOCK_FILE = "uani.lock";
    private static final long STALE_LOCK_MILLIS = TimeUnit.MINUTES.toMillis(30);

    private final File baseDirectory;

    public UANIDeleteStaleFiles(String baseDirectory) {
        this.baseDirectory = new File(baseDirectory);
    }

    /**
     * True when no lock is left afterwards: there was none, force was given, or the lock was stale.
     */
    public boolean deleteLockFile(boolean force) {
        File lock = new File(baseDirectory, LOCK_FILE);
        if (!lock.exists()) {
            return true;
        }
        if (!force && System.currentTimeMillis() - lock.lastModified() < STALE_LOCK_MILLIS) {
            return false;
        }
        boolean deleted = lock.delete();
        logger.info("Deleted lock {}: {}", lock, deleted);
        return deleted;
    }

    public void deleteStaleDirectories() {
        File[] uploads = baseDirectory.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
        if (uploads == null || uploads.length < 2) {
            return;
        }
        File newest = uploads[0];
        for (File upload : uploads) {
            if (Long.parseLong(upload.getName()) > Long.parseLong(newest.getName())) {
                newest = upload;
            }
        }
        for (File upload : uploads) {
            if (upload != newest) {
                FileUtils.deleteQuietly(upload);
                logger.info("Deleted stale UANI upload {}", upload);
            }
        }
    }
}
