/*
 * Keeps the current user id in one shared instance and passes each new id on to MyTracker.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.internal.my.tracker.MyTrackerProxy;
import ru.pelraro.mrgservice.utils.StringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The app's current user, whose id goes into every request.
 */
public final class MRGSUsers {
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    /**
     * Marked volatile so an id set on one thread is seen by request code running on another.
     */
    private volatile String currentUserId;

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        currentUserId = userId;
        // Null or empty ids are still stored and forwarded to MyTracker, but only a non-empty id
        // marks the user as authorized for the integration check.
        if (StringUtils.isNotEmpty(userId)) {
            IntegrationChecker.getInstance().markUserAuthorized();
        }
        ((MyTrackerProxy) MRGSMyTracker.getInstance()).setUserId(userId);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** Empty while no user, or an empty id, is set. */
    public Optional<String> getCurrentUserIdOptional() {
        return StringUtils.isEmpty(currentUserId) ? Optional.empty() : Optional.of(currentUserId);
    }
}
