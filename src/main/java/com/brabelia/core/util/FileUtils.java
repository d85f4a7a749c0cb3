package com.brabelia.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Writes the rest of the stream to the file, replacing what it held.
     */
    public static void write(InputStream is, File file) throws IOException {
        // Without REPLACE_EXISTING, Files.copy would throw FileAlreadyExistsException; the stream
        // is left open.
        Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
