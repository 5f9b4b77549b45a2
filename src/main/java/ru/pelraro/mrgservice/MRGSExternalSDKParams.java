/*
 * Holds optional settings for third-party SDKs, with one nested static class per service, each
 * reachable through a public nullable field of the outer holder. Outside this package, nested
 * classes that need a key can be built only through their public create factories, which pass the
 * key to Preconditions before calling a package-private constructor; the keyless ones are built
 * through newInstance. Mutable options start at fixed defaults and change only through setters.
 * The outer copy() walks every field and calls each non-null member's own copy(), so a copy and
 * its source share no mutable nested object, and toString lists only the members that are set.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.internal.support.Preconditions;

public final class MRGSExternalSDKParams {

    /**
     * Carries no state, so newInstance and copy both just return a fresh empty object and toString
     * returns a constant string.
     */
    public static final class AmazonAuthParams {

        AmazonAuthParams() {
        }

        public static AmazonAuthParams newInstance() {
            return new AmazonAuthParams();
        }

        AmazonAuthParams copy() {
            return new AmazonAuthParams();
        }

        @NonNull
        @Override
        public String toString() {
            return "AmazonAuthParams{}";
        }
    }

    /**
     * AppsFlyer settings: a devKey fixed at creation, an optional invite link and five boolean
     * flags, of which only payment forwarding starts enabled.
     */
    public static final class AppsFlyerParams {

        /**
         * Final and set only by a constructor, so it is the one value that cannot change after
         * create.
         */
        private final String devKey;

        /**
         * Stays null until setAppInviteOneLink is called; toString then prints it as
         * appInviteOneLink='null'.
         */
        private String appInviteOneLink;

        private boolean debuggable = false;
        private boolean forwardMetricsEnabled = false;
        /**
         * The only flag here that defaults to true, so a new object forwards payments unless
         * setForwardPaymentsEnabled(false) is called.
         */
        private boolean forwardPaymentsEnabled = true;
        private boolean forwardUserIdEnabled = false;
        private boolean waitForCustomerUserIdEnabled = false;

        /**
         * Stores devKey without any check; create is the path that runs the Preconditions check
         * before calling this.
         */
        AppsFlyerParams(@NonNull final String devKey) {
            this.devKey = devKey;
        }

        /**
         * Copies each field one by one; a field added to the class must also be copied here, or
         * copy() will reset it to its default on the copy.
         */
        AppsFlyerParams(@NonNull final AppsFlyerParams params) {
            this.devKey = params.devKey;
            this.appInviteOneLink = params.appInviteOneLink;
            this.debuggable = params.debuggable;
            this.forwardMetricsEnabled = params.forwardMetricsEnabled;
            this.forwardPaymentsEnabled = params.forwardPaymentsEnabled;
            this.forwardUserIdEnabled = params.forwardUserIdEnabled;
            this.waitForCustomerUserIdEnabled = params.waitForCustomerUserIdEnabled;
        }

        /**
         * Passes devKey to Preconditions.requireNotEmpty first, so a key that check throws on
         * never reaches the constructor.
         */
        public static AppsFlyerParams create(@NonNull final String devKey) {
            Preconditions.requireNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty.");
            return new AppsFlyerParams(devKey);
        }

        /**
         * Package-private; the outer copy constructor uses it to give the copied holder its own
         * mutable instance instead of sharing this one.
         */
        AppsFlyerParams copy() {
            return new AppsFlyerParams(this);
        }

        @Nullable
        public String getAppInviteOneLink() {
            return appInviteOneLink;
        }

        @NonNull
        public String getDevKey() {
            return devKey;
        }

        public boolean isForwardUserIdEnabled() {
            return forwardUserIdEnabled;
        }

        public boolean isWaitForCustomerUserIdEnabled() {
            return waitForCustomerUserIdEnabled;
        }

        public boolean isDebuggable() {
            return debuggable;
        }

        public boolean isForwardMetricsEnabled() {
            return forwardMetricsEnabled;
        }

        public boolean isForwardPaymentsEnabled() {
            return forwardPaymentsEnabled;
        }

        public void setAppInviteOneLink(@Nullable final String appInviteOneLink) {
            this.appInviteOneLink = appInviteOneLink;
        }

        public void setDebuggable(final boolean enabled) {
            this.debuggable = enabled;
        }

        public void setForwardMetricsEnabled(final boolean enabled) {
            this.forwardMetricsEnabled = enabled;
        }

        public void setForwardPaymentsEnabled(final boolean enabled) {
            this.forwardPaymentsEnabled = enabled;
        }

        public void setForwardUserIdEnabled(final boolean enabled) {
            this.forwardUserIdEnabled = enabled;
        }

        public void setWaitForCustomerUserIdEnabled(boolean waitForCustomerUserIdEnabled) {
            this.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "AppsFlyerParams{" +
                    "devKey='" + devKey + '\'' +
                    ", appInviteOneLink='" + appInviteOneLink + '\'' +
                    ", isDebuggable=" + debuggable +
                    ", isForwardMetricsEnabled=" + forwardMetricsEnabled +
                    ", isForwardPaymentsEnabled=" + forwardPaymentsEnabled +
                    ", forwardUserIdEnabled=" + forwardUserIdEnabled +
                    ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                    '}';
        }
    }

    /**
     * Wraps a single appId fixed at creation; with no setters, an instance never changes after
     * create.
     */
    public static final class FacebookParams {

        private final String appId;

        FacebookParams(@NonNull final String appId) {
            this.appId = appId;
        }

        /**
         * The only field is a String, which Java strings make immutable, so the copy is equal in
         * content and mainly gives the new holder a distinct instance.
         */
        FacebookParams(@NonNull final FacebookParams facebookParams) {
            this.appId = facebookParams.appId;
        }

        /**
         * Runs Preconditions.requireNotEmpty on appId before construction, like the other keyed
         * factories in this file.
         */
        public static FacebookParams create(@NonNull final String appId) {
            Preconditions.requireNotEmpty(appId, "Facebook appId cannot be null or empty.");
            return new FacebookParams(appId);
        }

        FacebookParams copy() {
            return new FacebookParams(this);
        }

        @NonNull
        @Override
        public String toString() {
            return "FacebookParams{" +
                    "appId='" + appId + '\'' +
                    '}';
        }
    }

    /**
     * Holds one test-mode flag, false by default, changed through setTestMode and shown by
     * toString.
     */
    public static final class GameCenterParams {

        private boolean testMode = false;

        GameCenterParams() {
        }

        /**
         * Carries testMode across so a copied holder keeps the same mode as its source.
         */
        GameCenterParams(@NonNull final GameCenterParams params) {
            this.testMode = params.testMode;
        }

        public static GameCenterParams newInstance() {
            return new GameCenterParams();
        }

        GameCenterParams copy() {
            return new GameCenterParams(this);
        }

        public void setTestMode(final boolean enabled) {
            this.testMode = enabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "GameCenterParams{" +
                    "isTestMode=" + testMode +
                    '}';
        }
    }

    /**
     * Combines a required clientId with a login type and sign-in options that start as TOKEN and
     * GAMES_SIGN_IN.
     */
    public static final class GooglePlayGamesParams {

        public enum LoginType {
            TOKEN, SERVER_AUTH_CODE
        }

        public enum SignInOptions {
            SIGN_IN, GAMES_SIGN_IN
        }

        private final String clientId;

        private LoginType loginType = LoginType.TOKEN;
        private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

        GooglePlayGamesParams(@NonNull final String clientId) {
            this.clientId = clientId;
        }

        /**
         * Enum constants are single shared instances, so copying the references is enough for the
         * copy to be independent.
         */
        GooglePlayGamesParams(@NonNull final GooglePlayGamesParams params) {
            this.clientId = params.clientId;
            this.loginType = params.loginType;
            this.signInOptions = params.signInOptions;
        }

        public static GooglePlayGamesParams create(@NonNull final String clientId) {
            Preconditions.requireNotEmpty(clientId, "GooglePlayGames clientId cannot be null or empty");
            return new GooglePlayGamesParams(clientId);
        }

        GooglePlayGamesParams copy() {
            return new GooglePlayGamesParams(this);
        }

        /**
         * Checks loginType with Preconditions.requireNonNull before assigning, so if that check
         * throws, the previous value is kept.
         */
        public void setLoginType(@NonNull final LoginType loginType) {
            Preconditions.requireNonNull(loginType, "LoginType cannot be null");
            this.loginType = loginType;
        }

        /**
         * Same pattern as setLoginType: the check comes before the assignment, so a rejected
         * argument leaves signInOptions unchanged.
         */
        public void setSignInOptions(@NonNull final SignInOptions signInOptions) {
            Preconditions.requireNonNull(signInOptions, "SignInOptions cannot be null");
            this.signInOptions = signInOptions;
        }

        @NonNull
        @Override
        public String toString() {
            return "GooglePlayGamesParams{" +
                    "clientId='" + clientId + '\'' +
                    ", loginType=" + loginType +
                    ", signInOptions=" + signInOptions +
                    '}';
        }
    }

    /**
     * Its two flags have no initializer and so start at Java's default false; they have setters
     * but no getters here, leaving clientId as the only readable value.
     */
    public static final class MyGamesAuthParams {

        private final String clientId;

        private boolean vkPlayModeEnabled;
        private boolean devEnvironment;

        MyGamesAuthParams(@NonNull final String clientId) {
            this.clientId = clientId;
        }

        /**
         * Copies clientId and both flags; a new field must be added here too or copies will lose
         * it.
         */
        MyGamesAuthParams(@NonNull final MyGamesAuthParams params) {
            this.clientId = params.clientId;
            this.vkPlayModeEnabled = params.vkPlayModeEnabled;
            this.devEnvironment = params.devEnvironment;
        }

        public static MyGamesAuthParams create(@NonNull String clientId) {
            Preconditions.requireNotEmpty(clientId, "MyGames clientId cannot be null or empty.");
            return new MyGamesAuthParams(clientId);
        }

        MyGamesAuthParams copy() {
            return new MyGamesAuthParams(this);
        }

        public String getClientId() {
            return clientId;
        }

        public void setDevEnvironment(boolean devEnvironment) {
            this.devEnvironment = devEnvironment;
        }

        public void setVkPlayModeEnabled(boolean vkPlayModeEnabled) {
            this.vkPlayModeEnabled = vkPlayModeEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "MyGamesAuthParams{" +
                    "clientId='" + clientId + '\'' +
                    ", isVkPlayModeEnabled=" + vkPlayModeEnabled +
                    ", isDevEnvironment=" + devEnvironment +
                    '}';
        }
    }

    /**
     * Unlike AppsFlyerParams, metric forwarding starts enabled here, while debugging and location
     * tracking start disabled.
     */
    public static final class MyTrackerParams {

        private final String appId;

        private boolean debuggable = false;
        private boolean trackingLocationEnabled = false;
        private boolean forwardMetricsEnabled = true;

        MyTrackerParams(@NonNull final String appId) {
            this.appId = appId;
        }

        /**
         * Copies appId and all three flags, so a copied holder keeps the same tracker behaviour as
         * its source.
         */
        MyTrackerParams(@NonNull final MyTrackerParams params) {
            this.appId = params.appId;
            this.debuggable = params.debuggable;
            this.trackingLocationEnabled = params.trackingLocationEnabled;
            this.forwardMetricsEnabled = params.forwardMetricsEnabled;
        }

        /**
         * Runs Preconditions.requireNotEmpty on appId before construction.
         */
        public static MyTrackerParams create(@NonNull final String appId) {
            Preconditions.requireNotEmpty(appId, "MyTracker appId cannot be null or empty.");
            return new MyTrackerParams(appId);
        }

        MyTrackerParams copy() {
            return new MyTrackerParams(this);
        }

        @NonNull
        public String getAppId() {
            return appId;
        }

        public boolean isDebuggable() {
            return debuggable;
        }

        public boolean isForwardMetricsEnabled() {
            return forwardMetricsEnabled;
        }

        public boolean isTrackingLocationEnabled() {
            return trackingLocationEnabled;
        }

        public void setDebuggable(final boolean enabled) {
            this.debuggable = enabled;
        }

        public void setForwardMetricsEnabled(final boolean enabled) {
            this.forwardMetricsEnabled = enabled;
        }

        public void setTrackingLocationEnabled(final boolean enabled) {
            this.trackingLocationEnabled = enabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "MyTrackerParams{" +
                    "appId='" + appId + '\'' +
                    ", isDebuggable=" + debuggable +
                    ", isTrackingLocationEnabled=" + trackingLocationEnabled +
                    ", isForwardMetricsEnabled=" + forwardMetricsEnabled +
                    '}';
        }
    }

    /**
     * Holds one required, final operation mode, so an instance cannot change once created.
     */
    public static final class SamsungBillingParams {

        /**
         * Each constant carries a modeName string that differs from its Java name, for example
         * TEST_FAILURE has the modeName testFailure.
         */
        public enum OperationMode {
            TEST_FAILURE("testFailure"),
            PRODUCTION("production"),
            TEST("test");

            public final String modeName;

            OperationMode(final String modeName) {
                this.modeName = modeName;
            }
        }

        private final OperationMode operationMode;

        SamsungBillingParams(@NonNull final OperationMode operationMode) {
            this.operationMode = operationMode;
        }

        SamsungBillingParams(@NonNull final SamsungBillingParams params) {
            this.operationMode = params.operationMode;
        }

        /**
         * Here the check is requireNonNull rather than requireNotEmpty, since the argument is an
         * enum and not a string.
         */
        public static SamsungBillingParams create(@NonNull final OperationMode operationMode) {
            Preconditions.requireNonNull(operationMode, "Samsung operationMode cannot be null");
            return new SamsungBillingParams(operationMode);
        }

        SamsungBillingParams copy() {
            return new SamsungBillingParams(this);
        }

        @NonNull
        @Override
        public String toString() {
            // Concatenating the enum prints its Java name, for example TEST, not its modeName.
            return "SamsungBillingParams{" +
                    "operationMode=" + operationMode +
                    '}';
        }
    }

    /**
     * Stateless like AmazonAuthParams: newInstance and copy both return an empty object.
     */
    public static final class VKontakteParams {

        VKontakteParams() {
        }

        public static VKontakteParams newInstance() {
            return new VKontakteParams();
        }

        VKontakteParams copy() {
            return new VKontakteParams();
        }

        @NonNull
        @Override
        public String toString() {
            return "VKontakteParams{}";
        }
    }

    /**
     * Each service field stays null until the caller assigns a params object; null means no
     * settings for that service, and both copy and toString skip it.
     */
    @Nullable
    public AmazonAuthParams amazonAuthParams;

    @Nullable
    public AppsFlyerParams appsFlyerParams;

    @Nullable
    public FacebookParams facebookParams;

    @Nullable
    public GameCenterParams gameCenterParams;

    @Nullable
    public GooglePlayGamesParams googlePlayGamesParams;

    @Nullable
    public MyGamesAuthParams myGamesAuthParams;

    @Nullable
    public MyTrackerParams myTrackerParams;

    @Nullable
    public SamsungBillingParams samsungBillingParams;

    @Nullable
    public VKontakteParams vkontakteParams;

    /**
     * Package-private; outside code starts from newInstance, which leaves every service field
     * null.
     */
    MRGSExternalSDKParams() {
    }

    /**
     * Deep copy: each non-null field is replaced by its own copy() and null fields stay null, so
     * calling appsFlyerParams.setDebuggable(true) on the copy leaves the source's flag as it was.
     */
    MRGSExternalSDKParams(@NonNull final MRGSExternalSDKParams params) {
        if (params.amazonAuthParams != null) {
            this.amazonAuthParams = params.amazonAuthParams.copy();
        }
        if (params.appsFlyerParams != null) {
            this.appsFlyerParams = params.appsFlyerParams.copy();
        }
        if (params.facebookParams != null) {
            this.facebookParams = params.facebookParams.copy();
        }
        if (params.gameCenterParams != null) {
            this.gameCenterParams = params.gameCenterParams.copy();
        }
        if (params.googlePlayGamesParams != null) {
            this.googlePlayGamesParams = params.googlePlayGamesParams.copy();
        }
        if (params.myGamesAuthParams != null) {
            this.myGamesAuthParams = params.myGamesAuthParams.copy();
        }
        if (params.myTrackerParams != null) {
            this.myTrackerParams = params.myTrackerParams.copy();
        }
        if (params.samsungBillingParams != null) {
            this.samsungBillingParams = params.samsungBillingParams.copy();
        }
        if (params.vkontakteParams != null) {
            this.vkontakteParams = params.vkontakteParams.copy();
        }
    }

    public static MRGSExternalSDKParams newInstance() {
        return new MRGSExternalSDKParams();
    }

    /**
     * Public entry to the copy constructor; any service field added to the holder must also get a
     * null check and copy() call there.
     */
    public MRGSExternalSDKParams copy() {
        return new MRGSExternalSDKParams(this);
    }

    @NonNull
    @Override
    public String toString() {
        // Only non-null members are appended, so a holder with every field null prints
        // MRGSExternalSDKParams{}, and one with only Amazon set prints
        // MRGSExternalSDKParams{amazonAuthParams=AmazonAuthParams{}}.
        final StringBuilder builder = new StringBuilder("MRGSExternalSDKParams{");
        if (amazonAuthParams != null) {
            builder.append("amazonAuthParams=").append(amazonAuthParams);
        }

        if (appsFlyerParams != null) {
            builder.append(", appsFlyerParams=").append(appsFlyerParams);
        }

        if (facebookParams != null) {
            builder.append(", facebookParams=").append(facebookParams);
        }

        if (gameCenterParams != null) {
            builder.append(", gameCenterParams=").append(gameCenterParams);
        }

        if (googlePlayGamesParams != null) {
            builder.append(", googlePlayGamesParams=").append(googlePlayGamesParams);
        }

        if (myGamesAuthParams != null) {
            builder.append(", myGamesAuthParams=").append(myGamesAuthParams);
        }

        if (myTrackerParams != null) {
            builder.append(", myTrackerParams=").append(myTrackerParams);
        }

        if (samsungBillingParams != null) {
            builder.append(", samsungBillingParams=").append(samsungBillingParams);
        }

        if (vkontakteParams != null) {
            builder.append(", vkontakteParams=").append(vkontakteParams);
        }

        return builder.append('}').toString();
    }
}
