/*
 * Adds foreground seconds to a stored counter; a lastTick of 0 marks a stopped clock.
 */
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.AppUtils;

/**
 * The session clock: update(true) starts counting at an activity start, each update(false) tick
 * adds the seconds since the last one, and stop() at the activity stop ends the count. The total
 * is kept in the int value "allSessionKey".
 */
final class SessionHelper {
    private long lastTick;

    synchronized void update(boolean isActive) {
        long now = AppUtils.currentTimeSeconds();
        if (!isActive && lastTick > 0) {
            // For example, ticks at 1000 and then 1030 add 30 to allSessionKey.
            AppUtils.putIntValue("allSessionKey", AppUtils.getIntValue("allSessionKey", 0) + (int) (now - lastTick));
        }
        // A tick while stopped neither counts time nor starts the clock; only update(true) starts
        // it.
        if (isActive || lastTick > 0) {
            lastTick = now;
        }
    }

    /** An activity stop: the time since the last tick counts, then nothing until update(true). */
    synchronized void stop() {
        update(false);
        lastTick = 0;
    }
}
