package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.AppUtils;

/**
 * The session clock: update(true) starts counting at an activity start, each update(false) tick
 * adds the seconds since the last one. The total is kept in the int value "allSessionKey".
 */
final class SessionHelper {
    private long lastTick;

    synchronized void update(boolean isActive) {
        long now = AppUtils.currentTimeSeconds();
        if (!isActive && lastTick > 0) {
            AppUtils.putIntValue("allSessionKey", AppUtils.getIntValue("allSessionKey", 0) + (int) (now - lastTick));
        }
        if (isActive || lastTick > 0) {
            lastTick = now;
        }
    }
}
