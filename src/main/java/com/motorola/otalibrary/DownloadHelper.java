/*
 * Compares the file's current length on disk with the expected size each time it is asked, storing
 * only the last notified percent. Callers poll notifyProgress and, when it is true, report and
 * call incrementPercentDownloaded to record the new percent.
 */
package com.motorola.otalibrary;

import java.io.File;

/**
 * Download progress of one package, measured by the length of its file against the expected size.
 */
public class DownloadHelper {
    private final String version;
    private final String fileName;
    private final long expected;
    private long percentDownloaded;

    public DownloadHelper(String version, String path, long expectedSize) {
        this.version = version;
        this.fileName = path;
        this.expected = expectedSize;
    }

    public String version() {
        return version;
    }

    public String fileName() {
        return fileName;
    }

    public long expected() {
        return expected;
    }

    /**
     * Bytes on disk.
     */
    public long size() {
        return new File(fileName).length();
    }

    public long left() {
        return expected - size();
    }

    public boolean isDone() {
        // Done only when the length equals the expected size exactly; a larger file gives a
        // negative left().
        return left() == 0;
    }

    /**
     * True once the file has reached a whole percent not yet notified.
     */
    public boolean notifyProgress() {
        return percent() > percentDownloaded;
    }

    public void incrementPercentDownloaded() {
        percentDownloaded = percent();
    }

    private long percent() {
        // Integer division truncates, so 150 of 200 bytes gives 75. An expected size of zero
        // always gives 0, with no division by zero.
        return expected > 0 ? size() * 100 / expected : 0;
    }
}
