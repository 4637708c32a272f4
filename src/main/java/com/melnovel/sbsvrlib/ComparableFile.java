/*
 * Pairs a file path with its last-modified time, read once at construction, so sorting orders
 * paths oldest first without touching the file system again.
 */
package com.melnovel.sbsvrlib;

import java.io.File;

/**
 * A file path ordered oldest first by its last-modified time.
 */
public class ComparableFile implements Comparable<ComparableFile> {
    private final String absPath;
    private final long lastModified;

    public ComparableFile(String absPath) {
        this.absPath = absPath;
        // File.lastModified gives 0 for a missing file, so such a path sorts first.
        this.lastModified = new File(absPath).lastModified();
    }

    public String getAbsPath() {
        return absPath;
    }

    @Override
    public int compareTo(ComparableFile other) {
        return Long.compare(lastModified, other.lastModified);
    }
}
