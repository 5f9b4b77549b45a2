/*
 * Static helpers used across the SDK. encrypt and decrypt share one AES routine and return null
 * instead of throwing. toQueryString walks nested maps and lists recursively through appendValue.
 * The preference helpers and getRequestPrefix read MRGService.getAppContext(), so they need the
 * SDK's context to be set first.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the service SDK: encryption of its files, form encoding and hashes of requests, the
 * clock, and its values in the "MRGService" preferences.
 */
public final class AppUtils {

    /**
     * AES with a 128-bit key made from any key text (its MD5).
     */
    private static byte[] crypt(int mode, byte[] data, byte[] key) throws Exception {
        // ECB uses no IV, so decrypt needs only the same key bytes. PKCS5 padding rounds the
        // output up to the next 16-byte block, so 20 bytes in gives 32 out.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // MD5 always yields 16 bytes, so a key of any length becomes a 128-bit AES key.
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            return crypt(Cipher.ENCRYPT_MODE, data, key);
        } catch (Exception e) {
            MRGSLog.error("encrypt failed", e);
            // On failure the error is logged and null is returned, so callers must check for null.
            return null;
        }
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return decrypt(data, key, true);
    }

    /**
     * Null when the data does not decrypt with the key; the failure is logged when logErrors is
     * true.
     */
    public static byte[] decrypt(byte[] data, byte[] key, boolean logErrors) {
        try {
            // Any cipher failure, such as bad padding from a wrong key, ends here and gives null.
            return crypt(Cipher.DECRYPT_MODE, data, key);
        } catch (Exception e) {
            if (logErrors) {
                MRGSLog.error("decrypt failed", e);
            }
            return null;
        }
    }

    /**
     * The map as a form query, "key=value&..." with URL-encoded values; a nested map or list
     * value is written under "prefix[key]" names.
     */
    public static String toQueryString(Map<?, ?> map, String prefix) {
        // Null gives an empty string. For example, {"a": 1, "b": {"c": "x y"}} with a null prefix
        // gives "a=1&b[c]=x+y", in the map's iteration order. Only values are URL-encoded, not
        // names.
        if (map == null) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The prefix is set only on recursive calls, which nest each key inside the parent's
            // name.
            String name = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
            appendValue(query, name, entry.getValue());
        }
        return query.toString();
    }

    private static void appendValue(StringBuilder query, String name, Object value) {
        if (value instanceof Map) {
            // The nested map is built as its own string, so the "&" before it is chosen here; an
            // empty nested map adds nothing.
            String nested = toQueryString((Map<?, ?>) value, name);
            if (!nested.isEmpty()) {
                query.append(query.length() > 0 ? "&" : "").append(nested);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            // Each element recurses with an indexed name: [5, 6] under "l" gives "l[0]=5&l[1]=6",
            // and an empty list adds nothing.
            for (int i = 0; i < list.size(); i++) {
                appendValue(query, name + "[" + i + "]", list.get(i));
            }
        } else {
            try {
                // A null value is written as the text "null", and URLEncoder turns spaces into
                // "+".
                query.append(query.length() > 0 ? "&" : "").append(name).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Hex of the 16-byte digest: 32 lowercase characters, two for each byte, including
            // negative bytes.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a request is sent from: the app's package, as "package_". */
    public static String getRequestPrefix() {
        return MRGService.getAppContext().getPackageName() + "_";
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static long currentTimeSeconds() {
        // Whole seconds since the epoch; the millisecond part is dropped, not rounded.
        return System.currentTimeMillis() / 1000;
    }

    public static int getCurrentTime() {
        return (int) currentTimeSeconds();
    }

    private static SharedPreferences prefs() {
        // Every getter and setter here shares this one preferences file. The setters use apply(),
        // which updates memory at once and writes to disk later.
        return MRGService.getAppContext().getSharedPreferences("MRGService", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static String readString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void writeString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getIntValue(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putIntValue(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLongValue(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void putLongValue(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
