/*
 * Receives activity starts and stops; MRGServiceImpl uses it to drive its modules and transfers.
 */
package ru.pelraro.mrgservice.internal.lifecycle;

import android.app.Activity;

public interface ActivityListener {
    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
