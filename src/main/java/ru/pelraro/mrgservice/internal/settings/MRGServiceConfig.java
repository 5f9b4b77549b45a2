/*
 * Holds the process-wide service and external SDK settings in one shared instance. load opens the
 * MRGService.xml asset and fills both fields, reading the Options section first and then
 * ExternalSDK. The setters replace either field directly. save writes the service settings as JSON
 * to SharedPreferences, after passing them through AppUtils.encrypt and Base64. The getters return
 * null until a load or a setter has filled the field.
 */
package ru.pelraro.mrgservice.internal.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.ServiceKeys;

public final class MRGServiceConfig {

	private static final String TAG = "e";

	private static final MRGServiceConfig INSTANCE = new MRGServiceConfig();

    private MRGServiceParams serviceParams;
    private MRGSExternalSDKParams externalSdkParams;

    MRGServiceConfig() {
    }

    public static MRGServiceConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The root must be MRGService, its first child Options and its next child ExternalSDK; the
     * order is fixed because each nextTag simply moves to the next tag. Any exception while
     * parsing is logged and returns false, and a field assigned before the failure keeps its new
     * value. The stream is closed in every case.
     */
    private boolean parseStream(InputStream input, String appId, String appSecret, boolean strictMode) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new InputStreamReader(input));

        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "MRGService");

            parser.nextTag();
            this.serviceParams = OptionsParser.create(appId, appSecret, strictMode).parse(parser);

            parser.nextTag();
            this.externalSdkParams = ExternalSdkParamsParser.create().parse(parser);
        } catch (Exception e) {
            MRGSLog.error(e);
            return false;
        } finally {
            input.close();
        }

        return true;
    }

    public MRGSExternalSDKParams getExternalSdkParams() {
        return externalSdkParams;
    }

    public MRGServiceParams getServiceParams() {
        return serviceParams;
    }

    /**
	 * Parse MRGService.xml config from assets.
	 * @param context Context.
	 * @param appId Application ID.
	 * @param appSecret Application secret.
	 * @param strictMode True to fail when the platform can't be read from the config.
	 * @return True if config was read and parsed successfully, otherwise false.
	 */
	public boolean load(Context context, String appId, String appSecret, boolean strictMode) {
		try {
			// A missing asset surfaces here as an IOException and is logged only at debug level.
			// Exceptions raised outside parseStream's own try, such as while creating the parser
			// or closing the stream, also end up in these catches and give false.
			return parseStream(context.getAssets().open("MRGService.xml"), appId, appSecret, strictMode);
		} catch (IOException e) {
			MRGSLog.d(TAG + " couldn't check the MRGService.xml - " + e.getMessage());
		} catch (Throwable e) {
            MRGSLog.error(TAG + " MRGService.xml other error - " + e.getMessage());
		}

		return false;
	}

	public void save(Context context) {
        // With no service params there is nothing to store, and any value stored earlier is left
        // as it is.
        if (serviceParams == null) {
            return;
		}

		try {
			// The key bytes come from ServiceKeys. The JSON bytes are passed with them to
			// AppUtils.encrypt, and the result is Base64-encoded before storing.
			String secretJSON = ServiceKeys.decode(ServiceKeys.SETTINGS_KEY);
            String serviceParams = this.serviceParams.toJson().toString();
			String encrypted = Base64.encodeToString(AppUtils.encrypt(serviceParams.getBytes(), secretJSON.getBytes()), Base64.DEFAULT);

			SharedPreferences sharedPreferences = context.getSharedPreferences("MRGService", Context.MODE_PRIVATE);
			// apply writes asynchronously. The value is kept under the key service_params in the
			// private MRGService preferences file.
			sharedPreferences.edit().putString("service_params", encrypted).apply();
		} catch (JSONException e) {
			MRGSLog.d("MRGService#saveSettings: " + e);
		}
	}

    public void setExternalSdkParams(MRGSExternalSDKParams externalSdkParams) {
        this.externalSdkParams = externalSdkParams;
    }

    public void setServiceParams(MRGServiceParams serviceParams) {
        this.serviceParams = serviceParams;
    }
}
