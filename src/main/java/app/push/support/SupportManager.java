/*
 * Singleton whose save loads the object stored under "PS" and writes it back under the same name.
 */
package app.push.support;

import android.content.Context;

import com.eltenix.core.utils.StorageUtils;
import com.eltenix.push.logic.PushStorage;

/**
 * Keeps the push settings ("PS") stored beside the metrics state when the SDK saves it.
 */
public final class SupportManager {
    private static final SupportManager INSTANCE = new SupportManager();

    public static SupportManager getInstance() {
        return INSTANCE;
    }

    public void save(Context context) {
        // Load and save pass the same name and the same false flag, so the object goes back where
        // it was read from.
        PushStorage storage = StorageUtils.loadObject(context, PushStorage.class, "PS", false);
        StorageUtils.saveObject(context, storage, "PS", false);
    }
}
