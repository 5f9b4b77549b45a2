package ru.pelraro.mrgservice.utils;

import java.io.Closeable;

public final class MathUtils {

    public static void closeQuietly(Closeable closeable) {
        StreamUtils.close(closeable);
    }
}
