package com.allatra.commons.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    /**
     * Closes the stream, if any, ignoring failures.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
