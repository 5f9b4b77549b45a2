/*
 * Builds the JSON body of the balancer request from the package name, a fixed platform, the OS
 * release, the SDK build version and the config version held.
 */
package sdk.internal.data.params;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.build.BuildInfo;

/**
 * Body of the balancer request: what the app and device are, and the config version it holds.
 */
public class BalancerRequestParams {
    private final Context context;
    private final String configVersion;

    public BalancerRequestParams(Context context, String configVersion) {
        this.context = context;
        this.configVersion = configVersion;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("bundleId", context.getPackageName());
            json.put("platform", "android");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("sdkVersion", BuildInfo.getVersion());
            // putOpt skips the key when configVersion is null, so a request made without a config
            // sends no configVersion field.
            json.putOpt("configVersion", configVersion);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
