/*
 * Collects integration-state flags in one shared instance and turns them into a readable
 * integration report with a pass or fail status. Other code sets the flags through the public
 * mark, enable, onStart and onStop methods. checkIntegration then either builds the report
 * straight away, once a check request has completed, or registers a listener under the
 * "checkIntegration" key and sends a check request whose reply fills serverChecks.
 * buildCheckResult joins buildSettingsReport, which prints raw flag values, with
 * buildRecommendations, which produces advice text and the status. Each boolean only moves away
 * from its default, so the report reflects everything seen since the instance was created.
 */
package ru.pelraro.mrgservice.internal.check;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.AppCredentials;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSIntegrationCheckResult;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.MRGServiceInternal;
import ru.pelraro.mrgservice.internal.support.DeviceIdentifiers;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.StringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Only sdkProblems is guarded by a lock; the flags are plain fields written by whichever thread
 * calls the setters.
 */
public class IntegrationChecker {
  /**
   * Declared volatile so that the double-checked locking in getInstance hands threads that skip
   * the synchronized block a fully constructed object.
   */
  private static volatile IntegrationChecker instance;

  /**
   * When false, buildRecommendations stops at its first advice line with FAILED status, before any
   * other check runs.
   */
  private boolean mrgsStartedInitialization;
  /**
   * Checked right after the started flag; when false, the recommendations end with the "not
   * finished" line and FAILED.
   */
  private boolean mrgsInitialized;
  private boolean initializationCalledMoreThanOnce;
  /**
   * The onStart and onStop flags appear only in the settings report and never affect the status.
   */
  private boolean onStartCalled;
  private boolean onStopCalled;
  /**
   * Starts true and is only cleared by markSdkStartFailed; once false, the recommendations report
   * the start failure and list each recorded SDK problem.
   */
  private boolean allExternalSdksStarted = true;

  /**
   * When false, a recommendation is always added, so a PASSED status needs enableMyTracker to have
   * been called. It also decides whether sendSettingsReport sends the tracker app id.
   */
  private boolean myTrackerEnabled;
  private boolean myTrackerMetricsForwardingEnabled;
  private boolean userAuthorizationSuccessful;
  private boolean trackRegistrationEventCalled;
  private boolean trackLoginEventCalled;
  /**
   * Chooses between the per-method bank advice and the addPurchase hint in buildRecommendations,
   * and is forwarded in the check request.
   */
  private boolean bankEnabled;
  private boolean vkPayEnabled;
  private boolean productsInfoRequested;
  private boolean transactionRestored;
  private boolean purchaseMade;
  /**
   * On its own this flag satisfies areAllBankMethodsCalled.
   */
  private boolean billingApiUsed;
  /**
   * Set only when a check reply arrives in onLoaded; the settings report prints it as false while
   * networkErrorMessage is non-empty.
   */
  private boolean networkRequestCompletedSuccessfully;
  /**
   * Set by markResponseBasedRequest; while false, the network recommendation stops at its first
   * branch.
   */
  private boolean atLeastOneNetworkRequestCompleted;
  /**
   * Once true, checkIntegration reuses the stored state instead of sending another request.
   */
  private boolean integrationCheckNetworkRequestCompleted;
  /**
   * An empty string means no error. onError stores the transport error text and onLoaded resets it
   * to empty.
   */
  private String networkErrorMessage = "";
  /**
   * Gates both the Advertising section of the report and the advertising advice.
   */
  private boolean advertisingEnabled;
  private boolean loadAdvertisingWasCalled;
  private boolean loadAdvertisingWasCalledWithLoadedAdvertising;
  private boolean showAdvertisingWasCalled;

  private boolean analyticsEnabled;
  private boolean analyticsInitialized;
  private boolean analyticsForwardMetrics;
  private boolean analyticsForwardPayments;
  private boolean analyticsStartWasCalled;

  private boolean authenticationEnabled;
  private boolean vkInitialized;
  /**
   * Also decides whether the client id is sent and whether the client id server check is printed.
   */
  private boolean myGamesInitialized;
  private boolean facebookInitialized;
  private boolean amazonInitialized;

  private boolean googleGamesInitialized;
  private boolean firebaseEnabled;
  private boolean gameCenterEnabled;
  /**
   * Forwarded in the check request and printed under PushNotification.
   */
  private boolean pushNotificationsInitialized;
  private boolean pushNotificationsEnabled;
  private boolean pushTokenSentToServer;
  private boolean recSysEnabled;
  private boolean showcaseEnabled;
  private boolean loadShowcaseWasCalled;
  private boolean showShowcaseWasCalled;
  private boolean supportEnabled;
  /**
   * Holds entries formatted as "name: problem"; addSdkProblem adds them and buildRecommendations
   * iterates them, both locking on this instance.
   */
  private final List<String> sdkProblems = new ArrayList<>();

  /**
   * Null until onLoaded parses a reply whose "response" value is a map. While null, the
   * server-check section is left out of the settings report and the recommendations add the
   * check-failed line.
   */
  private IntegrationCheckErrors serverChecks;
  /**
   * Sends the check request whose reply reaches the listener registered in
   * requestIntegrationCheck. Disabled or missing values go as empty strings: with myTrackerEnabled
   * false, the tracker app id is "" even if the params hold one.
   */
  private void sendSettingsReport(MRGServiceParams mrgServiceParams, MRGSExternalSDKParams mrgsExternalSDKParams) {
    final String myTrackerAppId = myTrackerEnabled && mrgsExternalSDKParams.myTrackerParams != null ?
        mrgsExternalSDKParams.myTrackerParams.getAppId() : "";
    final String myGamesClientId = myGamesInitialized && mrgsExternalSDKParams.myGamesAuthParams != null ?
        mrgsExternalSDKParams.myGamesAuthParams.getClientId() : "";
    final String platformName = mrgServiceParams.getPlatform().platformName;
    MRGSTransferManager.send(IntegrationCheckRequest.buildCheckRequest(
        myTrackerAppId, myGamesClientId, bankEnabled, pushNotificationsInitialized, platformName
    ));
  }

  /**
   * Computes the recommendations first, because their status becomes the result status. The text
   * is the settings report, then the recommendations, then the toString of both parameter objects,
   * framed by dashed lines. It is called from checkIntegration and from both listener callbacks.
   */
  private MRGSIntegrationCheckResult buildCheckResult(MRGServiceParams mrgServiceParams,
                                                      MRGSExternalSDKParams mrgsExternalSDKParams) {
    final Pair<MRGSIntegrationCheckResult.Status, String> result = buildRecommendations();
    final StringBuilder resultBuilder = new StringBuilder();

    resultBuilder.append("checkIntegration\n");
    resultBuilder.append("---------------------------------------------------------------------------\n");
    resultBuilder.append("---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n");
    resultBuilder.append("---------------------------------------------------------------------------\n");
    resultBuilder.append("MRGS integration check results: \n");
    resultBuilder.append(buildSettingsReport(mrgsExternalSDKParams));
    resultBuilder.append("\n\n");
    resultBuilder.append("---------------------------------------------------------------------------\n");
    resultBuilder.append("MRGS integration recommendations:\n");
    // Each advice line already ends with a newline, so no separator is added before the dashed
    // line.
    resultBuilder.append(result.second);
    resultBuilder.append("---------------------------------------------------------------------------\n");
    resultBuilder.append("\n");
    resultBuilder.append("MRGS settings: \n\t");
    resultBuilder.append(mrgServiceParams.toString());
    resultBuilder.append("\n\n");
    resultBuilder.append("MRGS external SDK settings:\n\t");
    resultBuilder.append(mrgsExternalSDKParams.toString());
    resultBuilder.append("\n");
    resultBuilder.append("---------------------------------------------------------------------------\n");
    resultBuilder.append("---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n");
    resultBuilder.append("---------------------------------------------------------------------------\n");

    return IntegrationCheckResultImpl.create(result.first, resultBuilder.toString());
  }

  /**
   * The unsynchronized first test keeps later calls lock-free. The second test inside the lock
   * stops two threads that both saw null from creating two instances.
   */
  public static IntegrationChecker getInstance() {
    if (instance == null) {
      synchronized (IntegrationChecker.class) {
        if (instance == null) {
          instance = new IntegrationChecker();
        }
      }
    }
    return instance;
  }

  /**
   * Renders the raw flags in a fixed order of sections. Each optional module prints either its
   * detail lines or a single "Disabled" line, depending on its enabled flag. Produces no advice
   * and has no effect on the status.
   */
  private String buildSettingsReport(MRGSExternalSDKParams mrgsExternalSDKParams) {
    final StringBuilder report = new StringBuilder();
    report.append("\nMRGService:");
    report.append("\n\tversionName: 5.3.3");
    report.append("\n\tversionCode: 11358");

    report.append("\nBaseSettings:");
    report.append("\n\tappID: ").append(AppCredentials.getInstance().getAppId());
    // The secret is written only after passing through StringUtils.mask.
    report.append("\n\tappSecret: ").append(StringUtils.mask(AppCredentials.getInstance().getAppSecret()));
    report.append("\n\tisTestDevice: ").append(DeviceIdentifiers.isTestDevice());
    // The deviceID line is left out entirely when the advertising id is empty.
    if (!StringUtils.isEmpty(MRGSDevice.getInstance().getAdvertisingId())) {
      report.append("\n\tdeviceID: ").append(MRGSDevice.getInstance().getAdvertisingId());
    }

    report.append("\nInitialisationProcess:");
    report.append("\n\tmrgsStartedInitialization: ").append(mrgsStartedInitialization);
    report.append("\n\tmrgsInitialized: ").append(mrgsInitialized);
    // Printed inverted so that true reads as the good outcome, like the other lines.
    report.append("\n\tinitializationMethodCalledOnlyOnce: ").append(!initializationCalledMoreThanOnce);
    report.append("\n\tonStartCalled: ").append(onStartCalled);
    report.append("\n\tonStopCalled: ").append(onStopCalled);
    report.append("\n\tadvertisingIdentifierCollected: ").append(DeviceIdentifiers.hasValidDeviceId());
    report.append("\n\tallExternalSDKStarted: ").append(allExternalSdksStarted);

    report.append("\nNetwork:");
    // Error text overrides the success flag: with networkRequestCompletedSuccessfully true but
    // networkErrorMessage "timeout", the line prints false. A null message counts as no error.
    boolean errorExists = networkErrorMessage != null && networkErrorMessage.length() > 0;
    report.append("\n\tnetworkRequestCompletedSuccessfully: ").append(!errorExists && networkRequestCompletedSuccessfully);
    report.append("\n\tatLeastOneNetworkRequestCompleted: ").append(atLeastOneNetworkRequestCompleted);
    report.append("\n\tintegrationCheckNetworkRequestCompleted: ").append(integrationCheckNetworkRequestCompleted);

    report.append("\nMyTrackerSettings");
    report.append("\n\tMyTrackerEnabled: ").append(myTrackerEnabled);
    report.append("\n\tMyTrackerMetricsForwardingEnabled: ").append(myTrackerMetricsForwardingEnabled);
    report.append("\n\ttrackRegistrationEventMethodCalled: ").append(trackRegistrationEventCalled);
    report.append("\n\ttrackLoginEventMethodCalled: ").append(trackLoginEventCalled);

    report.append("\nUsers:");
    report.append("\n\tuserAuthorizationSuccessful: ").append(userAuthorizationSuccessful);

    // Server checks appear only after a reply was parsed into serverChecks. Each line prints true
    // when the matching server error is absent; for example, isInvalidPlatform() true prints
    // MRGSAppIdPlatformIsValid: false.
    if (serverChecks != null) {
      report.append("\nMRGSServerChecks:");

      report.append("\n\tMyTrackerAppIdIsValid: ").append(serverChecks != null && !serverChecks.isInvalidMyTrackerAppId());
      report.append("\n\tMyTrackerAppIdIsAddedToMRGSConsole: ").append(serverChecks != null && !serverChecks.isEmptyMyTrackerAppId());
      report.append("\n\tMRGSAppIdPlatformIsValid: ").append(serverChecks != null && !serverChecks.isInvalidPlatform());
      report.append("\n\tPaymentsSecretAreUpToDate: ").append(serverChecks != null && !serverChecks.isEmptyPaymentsSecret());
      report.append("\n\tNotificationsCertificateAreUpToDate: ").append(serverChecks != null && !serverChecks.isEmptyNotificationsCertificate());
      // Empty invalid-payments text (length 0) means the web payment settings are reported as
      // correct.
      report.append("\n\tPaymentsSettingOnWebIsCorrect: ").append(serverChecks != null && serverChecks.getInvalidPaymentsSettings().length() == 0);
      // The client id line is shown only under the same condition that made sendSettingsReport
      // send a client id.
      if (myGamesInitialized && mrgsExternalSDKParams.myGamesAuthParams != null) {
        report.append("\n\tMyGamesClientIdentifierIsCorrect: "
            ).append(serverChecks != null && !serverChecks.isInvalidMyGamesClientId());
      }
    }

    if (advertisingEnabled) {
      report.append("\nAdvertising:");
      report.append("\n\tloadAdvertisingWasCalled: ").append(loadAdvertisingWasCalled);
      report.append("\n\tloadAdvertisingWasCalledWithLoadedAdvertising: ").append(loadAdvertisingWasCalledWithLoadedAdvertising);
      report.append("\n\tshowAdvertisingWasCalled: ").append(showAdvertisingWasCalled);
    } else {
      report.append("\nAdvertising: Disabled");
    }

    if (authenticationEnabled) {
      report.append("\nAuthentication:");
      report.append("\n\tAmazonInitialized: ").append(amazonInitialized);
      report.append("\n\tFacebookInitialized: ").append(facebookInitialized);
      report.append("\n\tGoogleGamesInitialized: ").append(googleGamesInitialized);
      report.append("\n\tMyGamesInitialized: ").append(myGamesInitialized);
      report.append("\n\tVKInitialized: ").append(vkInitialized);
    } else {
      report.append("\nAuthentication: Disabled");
    }

    if (analyticsEnabled) {
      report.append("\nAnalytics:");
      report.append("\n\tinitialized: ").append(analyticsInitialized);
      report.append("\n\tstartWasCalled: ").append(analyticsStartWasCalled);
      report.append("\n\tforwardPaymentsEnabled: ").append(analyticsForwardPayments);
      report.append("\n\tforwardMetricsEnabled: ").append(analyticsForwardMetrics);
    } else {
      report.append("\nAnalytics: Disabled");
    }

    if (bankEnabled) {
      report.append("\nBank:");
      // Uses the same rule as the recommendations, so transactionRestored does not affect this
      // line.
      report.append("\n\tAllBankMethodsWasCalled: ").append(areAllBankMethodsCalled());
    } else {
      report.append("\nBank: Disabled");
    }

    if (firebaseEnabled) {
      report.append("\nFirebase: Enabled");
    } else {
      report.append("\nFirebase: Disabled");
    }

    if (gameCenterEnabled) {
      report.append("\nGameCenter: Enabled");
    } else {
      report.append("\nGameCenter: Disabled");
    }

    if (pushNotificationsEnabled) {
      report.append("\nPushNotification:");
      report.append("\n\tinitialized: ").append(pushNotificationsInitialized);
      report.append("\n\ttokenSentToServer: ").append(pushTokenSentToServer);
    } else {
      report.append("\nPushNotification: Disabled");
    }

    if (recSysEnabled) {
      report.append("\nRecSys: Enabled");
    } else {
      report.append("\nRecSys: Disabled");
    }

    if (showcaseEnabled) {
      report.append("\nShowcase:");
      report.append("\n\tloadShowcaseWasCalled: ").append(loadShowcaseWasCalled);
      report.append("\n\tshowShowcaseWasCalled: ").append(showShowcaseWasCalled);
    } else {
      report.append("\nShowcase: Disabled");
    }

    if (supportEnabled) {
      report.append("\nSupport: Enabled");
    } else {
      report.append("\nSupport: Disabled");
    }

    if (vkPayEnabled) {
      report.append("\nVkPay: Enabled");
    } else {
      report.append("\nVkPay: Disabled");
    }

    return report.toString();
  }

  /**
   * Returns the status plus advice text, one line per problem. A missing initialization start or
   * finish short-circuits with FAILED and a single line. Otherwise every applicable check appends,
   * and the status depends only on whether anything was appended, so even an advisory line such as
   * the test-device hint makes the result FAILED.
   */
  private Pair<MRGSIntegrationCheckResult.Status, String> buildRecommendations() {
    final StringBuilder stringBuilder = new StringBuilder();
    if (!mrgsStartedInitialization) {
      stringBuilder.append("MRGS was not initialized at all. " +
                               "You should call method MRGService.service() to start MRGS.\n");
      return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, stringBuilder.toString());
    }

    if (!mrgsInitialized) {
      stringBuilder.append("MRGS initialization was not finished. " +
                               "Please, look for some exceptions in log.\n");
      return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, stringBuilder.toString());
    }

    // A test device alone is enough to make the status FAILED.
    if (DeviceIdentifiers.isTestDevice()) {
      stringBuilder.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
    }

    if (initializationCalledMoreThanOnce) {
      stringBuilder.append("Initialization method called more than once - you should call init method only once\n");
    }

    // At most one network line is added, chosen in order: no request at all, then no check reply,
    // then a failed or erroring reply. For example, a counted request without a check reply gives
    // the second line whatever networkErrorMessage holds.
    if (!atLeastOneNetworkRequestCompleted) {
      stringBuilder.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
    } else if (!integrationCheckNetworkRequestCompleted) {
      stringBuilder.append("No response-based network requests was completed to MRGS server. " +
                               "Just now we've added a special response-based request to server. " +
                               "Please, call this method later, to see, if networking is correct.\n");
    } else if (!networkRequestCompletedSuccessfully || StringUtils.isNotEmpty(networkErrorMessage)) {
      stringBuilder.append("Failed to connect to MRGS server. ");
      // Uses the stored error text when there is one; with an empty text and the success flag
      // false, it falls back to the unknown-reason line.
      final String networkError = StringUtils.isNotEmpty(networkErrorMessage) ?
          String.format("Network failure reason: %s. Maybe you wrote wrong MRGS appId or signature?\n", networkErrorMessage) :
          "Unknown reason. Please, contact us.\n";
      stringBuilder.append(networkError);
    }

    if (!userAuthorizationSuccessful) {
      stringBuilder.append("User was not authorized! " +
                               "You MUST to authorize user by calling MRGSUsers.setUserId(<USER_ID>);.\n");
    }

    // With bank enabled, hints are added only when areAllBankMethodsCalled is false, and then each
    // missing call gets its own line. Example: products requested, no purchase and no restore give
    // the buyItem and restoreTransaction lines. With bank disabled, the addPurchase hint appears
    // unless billingApiUsed is set.
    if (bankEnabled) {
      if (!areAllBankMethodsCalled()) {
        if (!productsInfoRequested) {
          stringBuilder.append("If You are using MRGS Billing API, please call requestProductsInfoWithRequest " +
              "(or requestProductsInfo() in Unity) method to load information about bank products.\n");
        }

        if (!purchaseMade) {
          stringBuilder.append("If You are using MRGS Billing API, please call buyItem " +
              "(or purchaseProduct() in Unity) method to make a purchase.\n");
        }

        if (!transactionRestored) {
          stringBuilder.append("If You are using MRGS Billing API, please call restoreTransaction " +
              "(or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.\n");
        }
      }
    } else if (!billingApiUsed) {
      stringBuilder.append("If You are not using MRGS Billing API, " +
          "please provide purchase info with method MRGSMetrics.addPurchase.\n");
    }

    // The first two checks exclude each other; the reload check is independent, so
    // load-without-show and reload-while-loaded can both appear.
    if (advertisingEnabled) {
      if (showAdvertisingWasCalled && !loadAdvertisingWasCalled) {
        stringBuilder.append("Only show advertising method call detected. You should call load advertising method before show advertising method.\n");
      }

      if (loadAdvertisingWasCalled && !showAdvertisingWasCalled) {
          stringBuilder.append("Only load advertising method call was detected. " +
              "You should call show method to display mrgs advertising.\n");
      }

      if (loadAdvertisingWasCalledWithLoadedAdvertising) {
        stringBuilder.append("Load advertising method call detected, while advertising is already loaded. " +
            "You should call load method only if canShowContent method returns false.\n");
      }
    }

    if (!myTrackerEnabled) {
      stringBuilder.append("MyTracker is disabled. MyTracker is required to be integrated." +
          " So, either you forgot to set it up, or you are integrating it separately from MRGS.\n");
    }

    // Server-side checks run only when a check reply arrived and was parsed. Otherwise a single
    // line asks the developer to verify the app id and signature, and this also covers a reply
    // whose response could not be parsed.
    if (integrationCheckNetworkRequestCompleted && serverChecks != null) {
      if (serverChecks.isInvalidMyTrackerAppId()) {
        stringBuilder.append("MyTracker secret is incorrect. Please get valid appId from https://tracker.my.com." +
            " Learn more: https://mrgs.my.games/Doc/ru/track/mytracker/#mrgsmytracker\n");
      }

      // An empty tracker app id on the server is reported only while the tracker is enabled
      // locally.
      if (serverChecks.isEmptyMyTrackerAppId() && myTrackerEnabled) {
        stringBuilder.append("MyTracker appId wasn't added to MRGS console." +
            " Please get your appId from `tracker.my.com` and add it to `mrgs.my.games` in integrations section in app editing window.\n");
      }

      if (serverChecks.isInvalidPlatform()) {
        stringBuilder.append("MRGS appId is incorrect." +
            " Maybe you took it from IOS application." +
            " Please get valid appId from https://mrgs.my.games." +
            " Learn more: https://mrgs.my.games/Doc/ru/install/\n");
      }

      if (serverChecks.isEmptyPaymentsSecret()) {
          stringBuilder.append("Payments validation key was not added to https://mrgs.my.games." +
              " We can't track payments without it." +
              " Please add a valid payments validation key in app settings at https://mrgs.my.games." +
              " Learn more: https://mrgs.my.games/Doc/ru/payments/environment-setting/#android\n");
      }

      if (serverChecks.isEmptyNotificationsCertificate()) {
        stringBuilder.append("Push notifications server key was not added to https://mrgs.my.games." +
            " We can't send push notifications without it." +
            " Please add a valid push notifications server key in app settings at https://mrgs.my.games." +
            " Learn more: https://mrgs.my.games/Doc/ru/notification/add-keys/#android\n");
      }

      // Any non-empty text from the server is quoted verbatim after the prefix.
      if (StringUtils.isNotEmpty(serverChecks.getInvalidPaymentsSettings())) {
        stringBuilder.append("Payments settings of application at mrgs.my.games are incorrect: ");
        stringBuilder.append(serverChecks.getInvalidPaymentsSettings());
        stringBuilder.append("\n");
      }

      if (serverChecks.isInvalidMyGamesClientId()) {
        stringBuilder.append("MyGames client identifier is incorrect." +
            " Please get valid one at mrgs.my.games in app setting view in integrations section.\n");
      }
    } else {
      stringBuilder.append("Check integration request failed . " +
          "Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
    }

    if (!allExternalSdksStarted) {
      stringBuilder.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.\n");
      // The header and list appear only when addSdkProblem recorded at least one entry; a start
      // failure with no entries prints just the generic line.
      if (!sdkProblems.isEmpty()) {
        stringBuilder.append("SDKs problems:");
        stringBuilder.append("\n");

        // Under the lock that addSdkProblem holds.
        synchronized (this) {
          for (String sdkProblem: sdkProblems) {
            stringBuilder.append("\t-").append(" ").append(sdkProblem).append("\n");
          }
        }
      }
    }

    // The status is fixed before the placeholder text is added, because that text would make the
    // builder non-empty and turn every result into FAILED.
    MRGSIntegrationCheckResult.Status status;
    if (stringBuilder.length() == 0) {
      status = MRGSIntegrationCheckResult.Status.PASSED;
    } else {
      status = MRGSIntegrationCheckResult.Status.FAILED;
    }

    if (stringBuilder.length() == 0) {
      stringBuilder.append("All checks have passed correctly.\n");
    }

    return new Pair<>(status, stringBuilder.toString());
  }

  /**
   * True when billingApiUsed is set on its own, or when products were requested and a purchase was
   * made; transactionRestored is not part of the rule. Example: products requested and a purchase
   * made, with billingApiUsed false, gives true.
   */
  private boolean areAllBankMethodsCalled() {
    return billingApiUsed || (productsInfoRequested && purchaseMade);
  }

  /**
   * Registers a one-shot listener under the "checkIntegration" key, then sends the request. Each
   * callback removes the listener, updates the network state, builds the result, logs it and
   * passes it to the callback if that is non-null.
   */
  private void requestIntegrationCheck(final MRGServiceParams mrgServiceParams,
                                       final MRGSExternalSDKParams mrgsExternalSDKParams,
                                       final Consumer<MRGSIntegrationCheckResult> callback) {
    MRGSTransferManager.TransferListener checkingListener = new MRGSTransferManager.TransferListener() {
      // onError leaves integrationCheckNetworkRequestCompleted unset, so the next checkIntegration
      // call sends another request instead of reusing this result.
      @Override
      public void onError(MRGSMap settings, String error, MRGSMap url) {
        // The stored error stays until a later check request succeeds. Until then, the Network
        // section reports networkRequestCompletedSuccessfully as false, and the recommendations
        // include the failure text.
        networkErrorMessage = error;
        ((MRGServiceInternal)MRGService.getInstance()).removeListener("checkIntegration", this);
        // The result built here still reflects any serverChecks stored by an earlier successful
        // reply.
        MRGSIntegrationCheckResult checkResult = buildCheckResult(mrgServiceParams, mrgsExternalSDKParams);
        MRGSLog.d(checkResult.getCheckResult());
        if (callback != null) {
          callback.accept(checkResult);
        }
      }

      // Marks success before parsing, so a reply with unreadable JSON still counts as a completed
      // check request, and later checkIntegration calls reuse the stored state without resending.
      @Override
      public void onLoaded(String data, MRGSMap settings) {
        networkRequestCompletedSuccessfully = true;
        integrationCheckNetworkRequestCompleted = true;
        networkErrorMessage = "";
        ((MRGServiceInternal)MRGService.getInstance()).removeListener("checkIntegration", this);
        // If the JSON does not parse or has no map under "response", serverChecks keeps its
        // earlier value, which is null on a first reply; the recommendations then include the
        // check-failed line.
        MRGSMap map = MRGSJson.mapWithString(data);
        if (map != null) {
          Object response = map.get("response");
          if (response instanceof MRGSMap) {
              serverChecks = IntegrationCheckErrors.from((MRGSMap) response);
          } else {
              MRGSLog.error("MRGSIntegrationCheck request failed, cause response invalid: " + data);
          }
        }

        MRGSIntegrationCheckResult checkResult = buildCheckResult(mrgServiceParams, mrgsExternalSDKParams);
        MRGSLog.d(checkResult.getCheckResult());
        if (callback != null) {
          callback.accept(checkResult);
        }
      }
    };
    ((MRGServiceInternal)MRGService.getInstance()).addListener("checkIntegration", checkingListener);

    // Sent only after the listener is registered, so the listener is in place by the time the
    // request goes out.
    sendSettingsReport(mrgServiceParams, mrgsExternalSDKParams);
  }

  /**
   * Printed in the settings report only; it has no effect on the status.
   */
  public void onStop() {
    onStopCalled = true;
  }

  public void markBillingApiUsed() {
    billingApiUsed = true;
  }

  /**
   * Alone this yields only the generic start-failure line; addSdkProblem supplies the per-SDK
   * detail.
   */
  public void markSdkStartFailed() {
    allExternalSdksStarted = false;
  }

  public void markLoginTracked() {
    trackLoginEventCalled = true;
  }

  public void markRegistrationTracked() {
    trackRegistrationEventCalled = true;
  }

  public void markUserAuthorized() {
    userAuthorizationSuccessful = true;
  }

  /**
   * Synchronized on this instance, the same lock buildRecommendations holds while iterating, so an
   * addition made during report building waits for the iteration to finish. Duplicate entries are
   * kept.
   */
  public synchronized void addSdkProblem(String sdkName, String problem) {
    sdkProblems.add(sdkName + ": " + problem);
  }

  public void enableAnalytics() {
    analyticsEnabled = true;
  }

  public void markAnalyticsForwardMetrics() {
    analyticsForwardMetrics = true;
  }

  public void markAnalyticsForwardPayments() {
    analyticsForwardPayments = true;
  }

  public void markAnalyticsInitialized() {
    analyticsInitialized = true;
  }

  public void markAnalyticsStartCalled() {
    analyticsStartWasCalled = true;
  }

  /**
   * Sets atLeastOneNetworkRequestCompleted; while that flag is false, the network recommendation
   * asks the developer to retry later.
   */
  public void markResponseBasedRequest() {
    atLeastOneNetworkRequestCompleted = true;
  }

  /**
   * A params object that is not debuggable yields a DISABLED result at once, and nothing is sent.
   * After a check request has completed, the result is built synchronously on the calling thread
   * from the stored state. Otherwise it arrives later through the listener callbacks. A null
   * callback is allowed, and then the result is only logged.
   */
  public void checkIntegration(MRGServiceParams mrgServiceParams,
                               MRGSExternalSDKParams mrgsExternalSDKParams,
                               final Consumer<MRGSIntegrationCheckResult> callback) {
    if (!mrgServiceParams.isDebuggable()) {
      Log.d("MRGService", "checkIntegration failed. Please enable debug mode");
      if (callback != null) {
        callback.accept(IntegrationCheckResultImpl.create(MRGSIntegrationCheckResult.Status.DISABLED, "checkIntegration failed. Please enable debug mode"));
      }
      return;
    }
    if (integrationCheckNetworkRequestCompleted) {
      final MRGSIntegrationCheckResult checkResult = buildCheckResult(mrgServiceParams, mrgsExternalSDKParams);
      MRGSLog.d(checkResult.getCheckResult());
      if (callback != null) {
        callback.accept(checkResult);
      }
    } else {
      requestIntegrationCheck(mrgServiceParams, mrgsExternalSDKParams, callback);
    }
  }

  public void enableFirebase() {
    this.firebaseEnabled = true;
  }

  /**
   * Adds the "called more than once" advice, which makes the status FAILED.
   */
  public void markInitializationCalledMoreThanOnce() {
    initializationCalledMoreThanOnce = true;
  }

  /**
   * Without this, buildRecommendations returns FAILED right after the initialization check and
   * skips every other check.
   */
  public void markInitialized() {
    mrgsInitialized = true;
  }

  /**
   * The first gate in buildRecommendations; without it, the only advice is to call
   * MRGService.service().
   */
  public void markInitializationStarted() {
    mrgsStartedInitialization = true;
  }

  /**
   * Required for a PASSED status, since a disabled tracker always adds a recommendation.
   */
  public void enableMyTracker() {
    myTrackerEnabled = true;
  }

  public void enableMyTrackerForwarding() {
    myTrackerMetricsForwardingEnabled = true;
  }

  /**
   * Printed in the settings report only; it has no effect on the status.
   */
  public void onStart() {
    onStartCalled = true;
  }
}
