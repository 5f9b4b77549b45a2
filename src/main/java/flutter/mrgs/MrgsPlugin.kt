/*
 * Bridges the "flutter_mrgs" method channel to MRGService SDK singletons. onAttachedToEngine keeps
 * the application context and registers this object as handler. onMethodCall then routes each
 * method name to a private helper, which pulls typed values from the argument map and forwards
 * them to MRGService, MRGSMetrics, MRGSMyTracker, MRGSUsers, MRGSAnalytics or
 * MRGSFirebaseAnalytics. Event parameters arrive as a JSON string and are converted with the
 * JSONObject toMap extension before sending. Most handlers reply with the fixed response text
 * after their helper returns, while the MyTracker instance id is answered later from an SDK
 * callback.
 */
package flutter.mrgs

import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import ru.pelraro.mrgservice.MRGSMetrics
import ru.pelraro.mrgservice.MRGSMyTracker
import ru.pelraro.mrgservice.MRGSPurchaseEvent
import ru.pelraro.mrgservice.MRGSUsers
import ru.pelraro.mrgservice.MRGService
import ru.pelraro.mrgservice.analytics.MRGSAnalytics
import ru.pelraro.mrgservice.firebase.MRGSFirebaseAnalytics

class MrgsPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set in onAttachedToEngine; reading either lateinit field earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Reply sent by handlers that return no data of their own; this class never reassigns it.
     */
    private var response = "OK"
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_mrgs")
        context = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering stops further calls from reaching this instance after the engine detaches.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Names not listed fall through to notImplemented, which the Dart side sees as a
        // missing-plugin error.
        when (call.method) {
            "getAppsFlyerId" -> {
                result.success(this.getAppsFlyerId())
            }
            "getMRGSMyTrackerInstanceId" -> {
                // The result is passed along and answered asynchronously, so no reply is sent
                // here.
                this.getMyTrackerInstanceId(result)
            }

            "initialize" -> {
                // The cast fails with an exception for null or non-map arguments, so callers must
                // always pass a map; HashMap.toMap copies it into a read-only Map.
                this.initialize((call.arguments as HashMap<*, *>).toMap())
                result.success(true)
            }

            "sendPaymentInfoForProduct" -> {
                this.sendPurchaseInfo((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            "checkIntegration" -> {
                this.checkIntegration()
                result.success(response)
            }

            "isInitialized" -> {
                result.success(this.isInitialized())
            }

            "setMRGSMyTrackerBufferingPeriod" -> {
                this.setBufferingPeriod((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            "setMRGSMyTrackerLaunchTimeOut" -> {
                this.setLaunchTimeout((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            "setCustomerUserId" -> {
                this.setCustomerUserId((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            "sendAppsFlyerEvent" -> {
                this.sendAppsFlyerEvent((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            "setCustomerUserIdAppsFlyer" -> {
                this.setCustomerUserIdAppsFlyer((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            "sendFirebaseEvent" -> {
                this.sendFirebaseEvent((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            "flushMRGSMyTracker" -> {
                this.flushTracker()
                result.success(response)
            }

            "sendMRGSMetricsEvent" -> {
                this.sendMetricsEvent((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            "sendMRGSMyTrackerEvent" -> {
                this.sendMyTrackerEvent((call.arguments as HashMap<*, *>).toMap())
                result.success(response)
            }

            else -> result.notImplemented()
        }
    }

    private fun checkIntegration() {
        MRGService.getInstance().checkIntegration()
    }

    private fun initialize(args: Map<*, *>) {
        // Each cast throws if the key is missing or has another type, for example an appId sent as
        // a string.
        val mrgsserviceId: Int = args["appId"] as Int
        val mrgsserviceKey: String = args["secret"] as String
        val appsFlyerKey: String = args["appsFlyerDevKey"] as String
        val debug: Boolean = args["debug"] as Boolean
        val myTrackerId: String = args["myTrackerKey"] as String
        // notice use put<PARAM_TYPE> instead of putExtra()
        val mrgserviceConfig = Bundle()
        // The core config carries only the debug flag, as a real boolean.
        mrgserviceConfig.putBoolean("debug", debug)
        val mytrackerConfig = Bundle()
        mytrackerConfig.putString("appId", myTrackerId)
        // Module configs hold every value as a string, so a debug value of true becomes "true".
        mytrackerConfig.putString("enable", "true")
        mytrackerConfig.putString("debug", debug.toString())
        val appsFlyerConfig = Bundle()
        appsFlyerConfig.putString("app_key", appsFlyerKey)
        appsFlyerConfig.putString("debug", debug.toString())
        appsFlyerConfig.putString("enable", "true")
        // Module bundles are keyed by "MyTracker" and "AppsFlyer" inside the outer config.
        val configs = Bundle()
        configs.putBundle("MyTracker", mytrackerConfig)
        configs.putBundle("AppsFlyer", appsFlyerConfig)

        // The numeric appId is passed as decimal text, so 123 becomes "123".
        MRGService.service(context, null, mrgsserviceId.toString(), mrgsserviceKey, mrgserviceConfig, configs)
    }

    private fun isInitialized(): Boolean {
        return MRGService.getInstance().isInitialized
    }

    private fun getAppsFlyerId(): String {
        return MRGSAnalytics.getInstance().appsFlyer.appsFlyerId
    }

    private fun getMyTrackerInstanceId(result: Result) {
        // The SDK callback delivers the id through replyInstanceId, so the Flutter call completes
        // only when the callback fires.
        MRGSMyTracker.getInstance().getInstanceId(context, {instanceId -> replyInstanceId(result, instanceId)})

    }

    private fun replyInstanceId(result: Result, instanceId: String) {
        result.success(instanceId)
    }

    private fun sendPurchaseInfo(args: Map<*, *>) {
        val itemDetail: String = args["skuDetails"] as String
        val receipt: String = args["purchaseData"] as String
        val signature: String = args["dataSignature"] as String
        // Builds a Google Play purchase from the SKU details, purchase data and signature strings,
        // then records it through the metrics module.
        val purchase: MRGSPurchaseEvent = MRGSPurchaseEvent.google(itemDetail, receipt, signature)
        MRGSMetrics.addPurchase(purchase)
    }

    private fun setBufferingPeriod(args: Map<*, *>) {
        // Must arrive as an Int; a Dart int too large for 32 bits arrives as a Long and fails the
        // cast.
        val bufferingPeriod: Int = args["bufferingPeriod"] as Int
        MRGSMyTracker.getInstance().setBufferingPeriod(bufferingPeriod)
    }

    private fun setLaunchTimeout(args: Map<*, *>) {
        val launchTimeOut: Int = args["launchTimeOut"] as Int
        MRGSMyTracker.getInstance().setLaunchTimeout(launchTimeOut)
    }

    private fun setCustomerUserId(args: Map<*, *>) {
        // Sets the user id in the users module; a missing key fails the cast.
        val userId: String = args["userId"] as String
        MRGSUsers.getInstance().setUserId(userId)
    }

    private fun sendAppsFlyerEvent(args: Map<*, *>) {
        val eventName: String = args["eventName"] as String
        val eventParams: String = args["eventParams"] as String
        // eventParams must hold JSON object text; any other text makes JSONObject throw
        // JSONException, failing the call.
        val map = JSONObject(eventParams).toMap()

        if (map != null) {
            // The unchecked cast lets JSON nulls pass through as null map values.
            MRGSAnalytics.getInstance()
                .appsFlyer.sendEvent(eventName, map as Map<String, Any>?)
        } else {
            MRGSAnalytics.getInstance().appsFlyer.sendEvent(eventName, "")
        }
    }

    // Intentionally does nothing.
    private fun setCustomerUserIdAppsFlyer(args: Map<*, *>) {
    }

    private fun sendFirebaseEvent(args: Map<*, *>) {
        val eventName: String = args["eventName"] as String
        val eventParams: String = args["eventParams"] as String
        val map = JSONObject(eventParams).toMap()

        // Nested objects and arrays are sent as the Kotlin maps and lists produced by toMap.
        MRGSFirebaseAnalytics.getInstance()
            .sendEvent(eventName, map as Map<String, Any>)
    }

    private fun flushTracker() {
        MRGSMyTracker.getInstance().flush()
    }

    private fun sendMetricsEvent(args: Map<*, *>) {
        val eventName: String = args["eventName"] as String
        // The branches use the longest present prefix of value, level and objectId: value 3, level
        // null and objectId 7 call addMetric(eventName, 3) and drop objectId.
        val value: Int? = args["value"] as Int?
        val level: Int? = args["level"] as Int?
        val objectId: Int? = args["objectId"] as Int?
        if ((value != null) && (level != null) && (objectId != null)) {
            MRGSMetrics.addMetric(eventName, value, level, objectId)
        } else if ((value != null) && (level != null)) {
            MRGSMetrics.addMetric(eventName, value, level)
        } else if (value != null) {
            MRGSMetrics.addMetric(eventName, value)
        } else {
            MRGSMetrics.addMetric(eventName)
        }
    }

    private fun sendMyTrackerEvent(args: Map<*, *>) {
        val eventName: String = args["eventName"] as String
        val eventParams: String = args["eventParams"] as String
        // A JSON null becomes the text "null", since toString on a null value yields that.
        val map = JSONObject(eventParams).toMap()

        // Values reach the tracker as their text, so a number such as 5 is tracked as "5".
        MRGSMyTracker.getInstance().trackEvent(eventName, map.mapValues { it.value.toString() })
    }

}
