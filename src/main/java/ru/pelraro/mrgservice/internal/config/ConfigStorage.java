/*
 * Keeps the remote config on disk in one file under the FileUtils directory. save encrypts the
 * config's original JSON with the storage key and writes it Base64-encoded, and load reverses
 * those steps to rebuild an MRGSConfig. Both methods lock on the instance, so a load and a save on
 * the same object never overlap. load returns null when the file is missing or when decoding,
 * decryption or JSON parsing fails.
 */
package ru.pelraro.mrgservice.internal.config;

import android.util.Base64;

import org.json.JSONObject;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.ServiceKeys;
import ru.pelraro.mrgservice.utils.FileUtils;

final class ConfigStorage {

    public MRGSConfig load() {
        synchronized (this) {
            byte[] data = FileUtils.readFile(FileUtils.getDirectory()
                    + "mrgs.remote_config.ini");
            if (data == null) {
                return null;
            }
            try {
                byte[] decrypted = AppUtils.decrypt(Base64.decode(data, Base64.DEFAULT),
                        ServiceKeys.getKey(ServiceKeys.STORAGE_KEY).getBytes());
                return MRGSConfig.fromJson(new JSONObject(new String(decrypted)));
            } catch (Exception e) {
                MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
            }
            return null;
        }
    }

    public void save(MRGSConfig config) {
        synchronized (this) {
            byte[] encrypted = AppUtils.encrypt(config.getOriginalJson().getBytes(),
                    ServiceKeys.getKey(ServiceKeys.STORAGE_KEY).getBytes());
            FileUtils.writeFile(Base64.encodeToString(encrypted, Base64.DEFAULT).getBytes(),
                    FileUtils.getDirectory() + "mrgs.remote_config.ini");
        }
    }

}
