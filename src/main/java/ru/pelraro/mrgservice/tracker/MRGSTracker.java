package ru.pelraro.mrgservice.tracker;

/**
 * Static facade; each call forwards its argument to MRGSTrackerImpl.getInstance() with no checks
 * here.
 */
public final class MRGSTracker {

    private MRGSTracker() {}

    /**
     * Отправляет событие трекинга.
     * @param trackerEvent событие трекинга
     */
    public static void trackEvent(MRGSTrackerEvent trackerEvent) {
        MRGSTrackerImpl.getInstance().trackEvent(trackerEvent);
    }

    /**
     * Отправляет профиль пользователя в трекер.
     * @param userProfile профиль пользователя
     */
    public static void trackUserProfile(MRGSTrackerUserProfile userProfile) {
        MRGSTrackerImpl.getInstance().trackUserProfile(userProfile);
    }
}
