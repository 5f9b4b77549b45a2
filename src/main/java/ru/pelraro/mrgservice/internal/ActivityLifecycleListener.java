/*
 * Declares what the start calls on each module: a name and a version tag, init with the service
 * and both settings objects, and callbacks for an activity's creation and destruction.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;

/**
 * A module of the SDK, loaded by the start: its name and version tag, its init with the settings
 * (false when it does not start), and the activity's creation and destruction.
 */
public interface ActivityLifecycleListener {
    String getName();

    String getVersionTag();

    boolean init(MRGService service, MRGServiceParams params, MRGSExternalSDKParams externalParams);

    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);
}
