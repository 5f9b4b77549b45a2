/*
 * Saves and restores a list of Requests as an encrypted JSON array in request_buf.buf under the
 * files path. saveRequests serializes each request with RequestUtils, encrypts the array text with
 * a key derived from keyCodes and writes it, and loadRequests reverses those steps. Both methods
 * are synchronized on the instance, so loads and saves through one RequestCache never overlap.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.utils.FileUtils;

public class RequestCache {

    // XOR-encoded cipher key for the request buffer file (placeholder value)
    public static final int[] keyCodes = { 0, 0, 0, 0, 0, 0, 0, 0 };

    public RequestCache() {
    }

    /**
     * Builds the key text by XORing each code with 39 plus its index, so save and load derive the
     * same key from the same array.
     */
    private String decodeKey(int[] encodedKey) {
        String res = "";
        for (int i = 0; i < encodedKey.length; i++) {
            res += (char) (encodedKey[i] ^ (39 + i));
        }
        return res;
    }

    public synchronized List<Request> loadRequests() {
        List<Request> requests = new ArrayList<>();
        byte[] bytes = FileUtils.readFile(FileUtils.getFilesPath() + "request_buf.buf");
        if (bytes != null) {
            bytes = AppUtils.decrypt(bytes, decodeKey(keyCodes).getBytes());
            // A file that cannot be decrypted yields an empty list rather than an exception.
            if (bytes == null) {
                return requests;
            }
            try {
                String json = new String(bytes, Charset.forName("utf-8"));
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // A failing entry is logged and skipped on its own, so one bad entry does
                        // not drop the others.
                        requests.add(RequestUtils.requestFromJson(jsonArray.getJSONObject(i)));
                    } catch (Exception e) {
                        Log.e("MRGService", e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }
        return requests;
    }

    public synchronized void saveRequests(List<Request> requests) throws IOException {
        JSONArray array = new JSONArray();
        for (Request request : requests) {
            try {
                array.put(RequestUtils.requestToJson(request));
            } catch (JSONException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }
        FileUtils.writeFile(AppUtils.encrypt(array.toString().getBytes(),
                decodeKey(keyCodes).getBytes()), FileUtils.getFilesPath() + "request_buf.buf");
    }
}
