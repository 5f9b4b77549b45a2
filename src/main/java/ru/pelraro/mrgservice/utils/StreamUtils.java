/*
 * Stream helpers: one closes a stream quietly, accepting null and swallowing IOException, and the
 * other copies an input stream into an output stream until the end.
 */
package ru.pelraro.mrgservice.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    /** Closes quietly; null is allowed. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Copies in chunks of 8192 bytes until read returns -1. Neither stream is flushed or
        // closed here, so the caller owns both.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
