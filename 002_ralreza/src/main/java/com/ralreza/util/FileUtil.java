/*
 * Reads a whole file into a byte array in one call through java.nio Files.
 */
package com.ralreza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil {

    private FileUtil() {
    }

    public static byte[] readFile(final File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
