/*
 * Reads and writes whole files and builds absolute paths under the app's files and cache
 * directories. Reads and writes never throw: they log the error and return null or false, so
 * callers must check the result. The directory getters all start from the app context the SDK
 * holds. Because the getters end with a separator, a name can be appended straight away.
 */
package ru.pelraro.mrgservice.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;

/**
 * The SDK's files; the directory getters end with a separator, so a file name can follow.
 */
public final class FileUtils {

    /** The file's bytes, or null when it can't be read. */
    public static byte[] readFile(File file) {
        // A missing path or a directory gives null without logging; only a failed read is logged.
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            MRGSLog.error("read " + file, e);
            return null;
        }
    }

    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    public static boolean writeFile(byte[] data, String path) {
        File file = new File(path);
        // Missing parent folders are created first so that the stream can open. The result of
        // mkdirs is not checked, so a failure here surfaces as the IOException below.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates any existing file, so the old content is fully replaced.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("write " + path, e);
            return false;
        }
    }

    public static String getFilesDir() {
        return MRGService.getAppContext().getFilesDir().getAbsolutePath();
    }

    public static String getFilesPath() {
        return getFilesDir() + File.separator;
    }

    /** The SDK's own folder inside the files directory. */
    public static String getDirectory() {
        // For a files directory of /a/files, this gives /a/files/ followed by the fixed folder
        // name and another separator.
        return getFilesPath() + "MRGService" + File.separator;
    }

    public static String getCacheDir() {
        return MRGService.getAppContext().getCacheDir().getAbsolutePath() + File.separator;
    }
}
