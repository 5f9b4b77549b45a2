/*
 * Turns the error map from an integration-check server response into read-only values. Each
 * boolean flag is true when its key holds a nonzero number. The payments-settings entry is kept as
 * text. The MyGames client flag also accepts a boolean.
 */
package ru.pelraro.mrgservice.internal.check;

import ru.pelraro.mrgservice.MRGSMap;

class IntegrationCheckErrors {

    private final String invalidPaymentsSettings;

    private final boolean invalidMyTrackerAppId;
    private final boolean invalidMyGamesClientId;
    private final boolean invalidPlatform;

    private final boolean emptyMyTrackerAppId;
    private final boolean emptyPaymentsSecret;
    private final boolean emptyNotificationsCertificate;

    /**
     * Missing keys fall back to the given defaults, so an empty map yields all flags false and an
     * empty payments string. For example, {"empty_payments_secret": 1} sets only
     * emptyPaymentsSecret. These casts expect Integer values, and a value of another type makes
     * them throw ClassCastException.
     */
    IntegrationCheckErrors(MRGSMap data) {
        super();
        this.invalidMyTrackerAppId = ((Integer)data.get("ivalid_mytracker_app_id", 0)) != 0;
        this.invalidPlatform = ((Integer)data.get("ivalid_platform", 0)) != 0;

        this.emptyMyTrackerAppId = ((Integer)data.get("empty_mytracker_app_id", 0)) != 0;
        this.emptyPaymentsSecret = ((Integer)data.get("empty_payments_secret", 0)) != 0;
        this.emptyNotificationsCertificate = ((Integer)data.get("empty_notifications_certificate", 0)) != 0;

        // Kept as text rather than a flag, defaulting to an empty string when the key is absent.
        this.invalidPaymentsSettings = (String)data.get("invalid_payments_settings", "");

        // The server may send this flag either as a boolean or as an integer
        final Object clientObject = data.get("invalid_mygames_client_id", null);
        // Worked cases: true gives true, 1 gives true, 0 gives false, and an absent key or any
        // other type, such as the string "1", gives false.
        if (clientObject instanceof Boolean)
            invalidMyGamesClientId = (Boolean)clientObject;
        else
        if (clientObject instanceof  Integer)
            invalidMyGamesClientId = ((Integer)data.get("invalid_mygames_client_id", 0)) != 0;
        else
            invalidMyGamesClientId = false;
    }

    /**
     * Factory that only forwards to the constructor, so the same parsing rules apply.
     */
    public static IntegrationCheckErrors from(MRGSMap data) {
        return new IntegrationCheckErrors(data);
    }

    public String getInvalidPaymentsSettings() {
        return invalidPaymentsSettings;
    }

    public boolean isEmptyMyTrackerAppId() {
        return emptyMyTrackerAppId;
    }

    public boolean isEmptyNotificationsCertificate() {
        return emptyNotificationsCertificate;
    }

    public boolean isEmptyPaymentsSecret() {
        return emptyPaymentsSecret;
    }

    public boolean isInvalidMyGamesClientId() {
        return invalidMyGamesClientId;
    }

    public boolean isInvalidMyTrackerAppId() {
        return invalidMyTrackerAppId;
    }

    public boolean isInvalidPlatform() {
        return invalidPlatform;
    }
}
