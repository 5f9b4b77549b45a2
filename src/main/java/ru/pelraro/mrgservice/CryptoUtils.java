package ru.pelraro.mrgservice;

public final class CryptoUtils {

    public static byte[] encrypt(byte[] data, byte[] key) {
        return AppUtils.encrypt(data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return AppUtils.decrypt(data, key);
    }
}
