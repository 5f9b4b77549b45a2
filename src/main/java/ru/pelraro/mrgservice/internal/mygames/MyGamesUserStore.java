/*
 * Reads the user id from mygames.user.dat in the app files directory: the file is decrypted with a
 * key taken from ServiceKeys, unparceled into MyGamesUser, and its userId returned. Every failure
 * along the way, from a missing file to a thrown error, ends as null.
 */
package ru.pelraro.mrgservice.internal.mygames;

import java.io.File;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.internal.ServiceKeys;
import ru.pelraro.mrgservice.utils.FileUtils;
import ru.pelraro.mrgservice.utils.SerializationUtils;

public class MyGamesUserStore {

    /**
     * Computed once at class load and shared by all reads.
     */
    private static final String secretKey = ServiceKeys.decode(ServiceKeys.SECRET_PART);

    private static MyGamesUser loadUser() {
        File filesDirectory = new File(FileUtils.getFilesDir());
        File file = new File(filesDirectory, "mygames.user.dat");
        byte[] data = FileUtils.readFile(file);
        if (data == null) return null;

        byte[] dataDecrypted = AppUtils.decrypt(data, secretKey.getBytes(), false);
        if (dataDecrypted == null) return null;

        MyGamesUser user = null;
        try {
            user = SerializationUtils.readParcelable(dataDecrypted, MyGamesUser.CREATOR);
        } catch (Exception ignored) { }
        return user;
    }

    public static String getUserId() {
        String userId = null;
        try {
            MyGamesUser user = loadUser();
            if (user == null) return null;
            userId = user.userId;
        } catch (Throwable ignored) { }
        return userId;
    }
}
