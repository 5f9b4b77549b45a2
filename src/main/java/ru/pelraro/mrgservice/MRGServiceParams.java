package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.internal.support.Preconditions;
import ru.pelraro.mrgservice.utils.StringUtils;

/**
 * MRGS initialization parameters.
 */
public final class MRGServiceParams {

    /**
     * MY_GAME and MY_GAMES share the name "my-games". A lookup that stops at the first match
     * therefore yields MY_GAME, because it is declared first.
     */
    public enum BillingSubstitution {

        /**
         * my game billing
         */
        @Deprecated MY_GAME("my-games"),

        /**
         * vk-pay billing
         */
        VK_PAY("vk-pay"),

        /**
         * my-games billing
         */
        MY_GAMES("my-games");

        @NonNull
        public final String billingName;

        BillingSubstitution(@NonNull final String billingName) {
            this.billingName = billingName;
        }
    }

    /**
     * Application id.
     */
    @NonNull
    private final String appId;

    /**
     * Application secret.
     */
    @NonNull
    private final String appSecret;

    /**
     * Platform.
     */
    @NonNull
    private final MRGSPlatform platform;

    /**
     * Should be true in case of debug.
     */
    private boolean debuggable = false;

    /**
     * Whether this is a test device.
     */
    private boolean testDevice = false;

    /**
     * Whether crash reporting is enabled.
     */
    private boolean crashReportEnabled = false;

    /**
     * Name of push icon resource.
     */
    @Nullable
    private String pushIcon = null;

    /**
     * Name of push large icon resource.
     */
    @Nullable
    private String pushIconLarge = null;

    /**
     * Should be enabled if only my.games billing will be used.
     *
     * @deprecated use {@link #billingSubstitution} instead
     */
    @Deprecated
    private boolean useMyGamesBillingOnly = false;

    /**
     * Billing to substitute.
     * Getter: {@link #getBillingSubstitution()} /
     * Setter: {@link #setBillingSubstitution(BillingSubstitution)}.
     */
    @Nullable
    private BillingSubstitution billingSubstitution = null;

    /**
     * UTM - Urchin Traffic Monitor is used for UTM campaign identification.
     */
    @Nullable
    private String utmSource = null;

    /**
     * Unchecked. init() is the public path and runs the non-empty and non-null checks first.
     */
    MRGServiceParams(@NonNull final String appId,
                     @NonNull final String appSecret,
                     @NonNull final MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    /**
     * Copies every field. A new field must also be added here, in the JSON constructor and in
     * toJson(), or it will be lost on copy or round-trip.
     */
    MRGServiceParams(@NonNull final MRGServiceParams params) {
        this.appId = params.appId;
        this.appSecret = params.appSecret;
        this.platform = params.platform;
        this.debuggable = params.debuggable;
        this.testDevice = params.testDevice;
        this.crashReportEnabled = params.crashReportEnabled;
        this.pushIcon = params.pushIcon;
        this.pushIconLarge = params.pushIconLarge;
        this.useMyGamesBillingOnly = params.useMyGamesBillingOnly;
        this.billingSubstitution = params.billingSubstitution;
        this.utmSource = params.utmSource;
    }

    /**
     * org.json optString returns "" for a missing key. That is why a missing app_id or app_secret
     * fails the emptiness checks below. It also means absent push_icon, push_icon_large and
     * utm_source end up as "" rather than null.
     */
    MRGServiceParams(@Nullable final JSONObject jsonObject) throws JSONException {
        this.appId = jsonObject.optString("app_id");
        if (StringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }

        this.appSecret = jsonObject.optString("app_secret");
        if (StringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }

        // The IllegalArgumentException from MRGSPlatform.from is rethrown as JSONException, so
        // callers of from(JSONObject) handle a single exception type.
        try {
            this.platform = MRGSPlatform.from(jsonObject.optString("platform"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + jsonObject.optString("platform"));
        }

        this.debuggable = jsonObject.optBoolean("is_debuggable", false);
        this.testDevice = jsonObject.optBoolean("is_test_device", false);
        this.crashReportEnabled = jsonObject.optBoolean("is_crash_report_enabled", false);
        this.pushIcon = jsonObject.optString("push_icon");
        this.pushIconLarge = jsonObject.optString("push_icon_large");
        this.useMyGamesBillingOnly = jsonObject.optBoolean("use_my_games_billing_only", false);

        // An unknown or empty name leaves billingSubstitution null without an error. "my-games"
        // resolves to MY_GAME, the first match in declaration order.
        final String substitutionBilling = jsonObject.optString("substitution_billing");
        if (StringUtils.isNotEmpty(substitutionBilling)) {
            for (final BillingSubstitution e : BillingSubstitution.values()) {
                if (e.billingName.equals(substitutionBilling)) {
                    this.billingSubstitution = e;
                    break;
                }
            }
        }

        this.utmSource = jsonObject.optString("utm_source");
    }

    /**
     * Creates params from jsonObject.
     *
     * @param jsonObject mrgsParams
     * @return {@link MRGServiceParams}
     * @throws JSONException if corrupted json data
     */
    @NonNull
    public static MRGServiceParams from(@NonNull final JSONObject jsonObject) throws JSONException {
        return new MRGServiceParams(jsonObject);
    }

    /**
     * Creates new params for mrgs initialization.
     *
     * @param appId     application id
     * @param appSecret application secret
     * @param platform  platform {@link MRGSPlatform}
     * @return {@link MRGServiceParams}
     */
    @NonNull
    public static MRGServiceParams init(@NonNull final String appId,
                                        @NonNull final String appSecret,
                                        @NonNull final MRGSPlatform platform) {
        Preconditions.requireNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.requireNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.requireNonNull(platform, "MRGS platform cannot be null");

        return new MRGServiceParams(appId, appSecret, platform);
    }

    @NonNull
    public MRGServiceParams copy() {
        return new MRGServiceParams(this);
    }

    /**
     * Application id.
     *
     * @return appId
     */
    @NonNull
    public String getAppId() {
        return appId;
    }

    /**
     * Application secret.
     *
     * @return appSecret
     */
    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    @Nullable
    public BillingSubstitution getBillingSubstitution() {
        return billingSubstitution;
    }

    /**
     * Platform.
     *
     * @return platform {@link MRGSPlatform}
     */
    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    @Nullable
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    public boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public void setBillingSubstitution(@Nullable final BillingSubstitution billingSubstitution) {
        this.billingSubstitution = billingSubstitution;
    }

    /**
     * Enables or disables crash reporting.
     *
     * @param crashReportEnabled crash reporting flag
     */
    public void setCrashReportEnabled(final boolean crashReportEnabled) {
        this.crashReportEnabled = crashReportEnabled;
    }

    /**
     * Should be true in case of debug.
     *
     * @param debuggable debug flag
     */
    public void setDebuggable(final boolean debuggable) {
        this.debuggable = debuggable;
    }

    /**
     * Name of push icon resource.
     *
     * @param pushIcon resource name
     */
    public void setPushIcon(@Nullable final String pushIcon) {
        this.pushIcon = pushIcon;
    }

    /**
     * Name of push large icon resource.
     *
     * @param pushIconLarge resource name
     */
    public void setPushIconLarge(@Nullable final String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    /**
     * Whether this is a test device.
     *
     * @param testDevice test device flag
     */
    public void setTestDevice(final boolean testDevice) {
        this.testDevice = testDevice;
    }

    /**
     * Should be enabled if only my.games billing will be used.
     *
     * @param useMyGamesBillingOnly my.games billing only flag
     */
    @Deprecated
    public void setUseMyGamesBillingOnly(final boolean useMyGamesBillingOnly) {
        this.useMyGamesBillingOnly = useMyGamesBillingOnly;
    }

    /**
     * UTM - Urchin Traffic Monitor is used for UTM campaign identification.
     *
     * @param utmSource UTM source
     */
    public void setUtmSource(@Nullable final String utmSource) {
        this.utmSource = utmSource;
    }

    /**
     * Should be enabled if only my.games billing will be used.
     *
     * @return useMyGamesBillingOnly
     *
     * @deprecated use {@link #getBillingSubstitution()} instead
     */
    @Deprecated
    public boolean shouldUseMyGamesBillingOnly() {
        return useMyGamesBillingOnly;
    }

    /**
     * putOpt skips null values, so a null pushIcon, pushIconLarge, utmSource or
     * billingSubstitution leaves its key out. platform is written as platformName, which
     * MRGSPlatform.from accepts, so the output parses back.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("app_id", appId);
        jsonObject.putOpt("app_secret", appSecret);
        jsonObject.putOpt("platform", platform.platformName);
        jsonObject.putOpt("is_debuggable", debuggable);
        jsonObject.putOpt("is_test_device", testDevice);
        jsonObject.putOpt("is_crash_report_enabled", crashReportEnabled);
        jsonObject.putOpt("push_icon", pushIcon);
        jsonObject.putOpt("push_icon_large", pushIconLarge);
        jsonObject.putOpt("use_my_games_billing_only", useMyGamesBillingOnly);
        // Writes the billing name, not the constant name. After a round-trip, MY_GAMES therefore
        // reads back as MY_GAME.
        jsonObject.putOpt("substitution_billing", billingSubstitution != null ? billingSubstitution.billingName : null);
        jsonObject.putOpt("utm_source", utmSource);
        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("MRGServiceParams{");
        builder.append("appId='").append(appId).append('\'');
        builder.append(", appSecret='").append(appSecret).append('\'');
        builder.append(", platform=").append(platform);
        builder.append(", isDebuggable=").append(debuggable);
        builder.append(", isTestDevice=").append(testDevice);
        builder.append(", isCrashReportEnabled=").append(crashReportEnabled);

        // Only null is skipped here. The "" strings that come from parsing JSON are still printed.
        if (pushIcon != null) {
            builder.append(", pushIcon='").append(pushIcon).append('\'');
        }

        if (pushIconLarge != null) {
            builder.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        }

        if (utmSource != null) {
            builder.append(", utmSource='").append(utmSource).append('\'');
        }

        if (billingSubstitution != null) {
            builder.append(", substitutionBilling='").append(billingSubstitution.billingName).append('\'');
        }

        builder.append('}');

        return builder.toString();
    }
}
