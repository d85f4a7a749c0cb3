package com.brabelia.core.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads one file.
 */
public class FileUtil {

    private final String path;

    public FileUtil(String path) {
        this.path = path;
    }

    /**
     * @return the file's bytes, or null where it cannot be read
     */
    public byte[] readBytesSafe() {
        try {
            // Any IOException, a missing file included, gives null, so callers must check for it.
            return Files.readAllBytes(Paths.get(this.path));
        } catch (IOException e) {
            return null;
        }
    }
}
