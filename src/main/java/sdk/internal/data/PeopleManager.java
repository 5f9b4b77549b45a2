/*
 * Keeps the last gender and birth year in a single instance and writes each into the active user's
 * player preferences whenever it is set. refresh writes the kept values again, into whichever user
 * is active at that moment. When the core has no user data yet, the write is skipped but the value
 * is still kept for a later refresh.
 */
package sdk.internal.data;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.logic.UserTrackingState;

/**
 * The player's gender and birth year, written into the active user's people data; refresh writes
 * them again for the user active at a new session.
 */
public final class PeopleManager {
    private static final PeopleManager INSTANCE = new PeopleManager();

    private Gender gender;
    private int birthYear;

    public static PeopleManager getInstance() {
        return INSTANCE;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
        // Stores the enum's ordinal, so changing the order of Gender's constants changes the
        // stored numbers.
        put("gender", gender.ordinal());
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
        put("birthYear", birthYear);
    }

    public static void refresh() {
        if (INSTANCE.gender != null) {
            INSTANCE.setGender(INSTANCE.gender);
        }
        // Zero means that no year was set. A year of zero or below is kept but never written again
        // by refresh.
        if (INSTANCE.birthYear > 0) {
            INSTANCE.setBirthYear(INSTANCE.birthYear);
        }
    }

    private static void put(String key, Object value) {
        UserTrackingState users = SdkCore.getInstance().getUserData();
        if (users != null) {
            users.getActiveUserData().getPlayerPreferences().put(key, value);
        }
    }
}
