/*
 * Computes a request signature as a lowercase hex MD5 digest. Callers pass a TreeMap, so the
 * parameters are always hashed in sorted key order, whatever order they were added in.
 */
package com.eltenix.core.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The signature "s" of a request: the hex MD5 of its parameters in key order as "key=value" pairs,
 * then the uncompressed body, then the secret key.
 */
public final class RequestSigner {

    public static String sign(TreeMap<String, Object> params, byte[] body, String secret) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Pairs are hashed with no separator between them: a=1 and b=2 hash as "a=1b=2". A
                // null value hashes as the text "null".
                md5.update((param.getKey() + "=" + param.getValue()).getBytes(StandardCharsets.UTF_8));
            }
            if (body != null) {
                md5.update(body);
            }
            // digest with an argument adds the secret as the last input and then finishes the
            // hash. A null secret throws NullPointerException.
            byte[] digest = md5.digest(secret.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so the result is always 32
                // characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this turns a checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
