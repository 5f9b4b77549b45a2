/*
 * Turns a Serializable value into bytes with Java serialization, and turns bytes back into a
 * value. Both directions log failures and return null rather than throw.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Values kept as bytes, with Java serialization.
 */
public final class MRGSArchive {

    public static byte[] archive(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray() flushes its buffered data, which makes the bytes
        // complete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            MRGSLog.error(e);
            return null;
        }
        return bytes.toByteArray();
    }

    /** The value, or null when the bytes hold none. */
    public static Object unarchive(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The result is untyped, so the caller must cast it. A null result can mean null
            // input, bad bytes or an unknown class.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            MRGSLog.error(e);
            return null;
        }
    }
}
