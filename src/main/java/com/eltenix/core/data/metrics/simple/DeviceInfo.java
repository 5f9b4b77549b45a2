/*
 * Builds the "di" metric describing the device: OS version, screen size and density, root status,
 * hardware and network identifiers, manufacturer, model and time zone offset. The constructor
 * first registers an advertising-id listener, then fills the remaining values directly through
 * collectInfo. The advertising fields are added whenever that listener is invoked.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.AdvertisingIdListener;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.RootDetector;
import com.eltenix.core.utils.TelephonyUtils;

import deviceid.OdinProvider;
import deviceid.UdidProvider;

public final class DeviceInfo extends Metric {
	private static final long serialVersionUID = 3L;
	
	public DeviceInfo(Context context) {
		super("Device Info", "di");
		DeviceUtils.requestAdvertisingId(context, new AdvertisingIdListener() {
			@Override
			public void onAdvertisingIdResolved(String advertisingId, boolean limitAdTracking) {
				// A null or empty id is not recorded, but the limit-ad-tracking flag is recorded
				// on every callback.
				if(advertisingId != null && !advertisingId.equals("")){
					DeviceInfo.this.putValue("advertisingId", advertisingId);
				}
				DeviceInfo.this.putValue("isLimitAdTrackingEnabled", limitAdTracking);
			}
		});
		
		collectInfo(context);
	}

	private void collectInfo(Context context) {
		// serialId
		String serialId = DeviceUtils.getSerial();
		// The serial is recorded only when DeviceUtils returns one.
		if (serialId != null) {
			this.putValue("serialId", serialId);
		}

		// deviceVersion
		this.putValue("deviceVersion", Build.VERSION.RELEASE);

		// screenResolution
		Point point = DeviceUtils.getLandscapeSize(context);
		// Joins the landscape width and height with "x". For example, 1920 and 1080 give
		// "1920x1080".
		this.putValue("screenResolution", "" + point.x + "x" + point.y);

		// screenDpi
		this.putValue("screenDpi", DeviceUtils.getDensityDpi(context));

		// screen diagonal
		this.putValue("inch", DeviceUtils.getScreenDiagonalInches(context));

		// deviceOS
		this.putValue("deviceOS", "Android");

		// isRooted
		this.putValue("isRooted", RootDetector.isRooted() ? 1 : 0);

		// macWifi
		try {
			// Any exception here, including a null return reaching equals, skips macWifi without
			// logging.
			String macWifi = TelephonyUtils.getMacWifi(context);
			if (!macWifi.equals("")) {
				this.putValue("macWifi", macWifi);
			}
		} catch (Exception e) {
			
		}

		// imei
		String imei = TelephonyUtils.getImei(context);
		// A null or empty IMEI is skipped.
		if(imei != null && !imei.equals("")){
			this.putValue("imei", imei);
		}

		// From here on, values are stored exactly as returned, with no null or empty checks.
		this.putValue("androidId", DeviceUtils.getAndroidId(context));
		
		// Odin
		this.putValue("odin", OdinProvider.getOdin(context));
		
		// D2DUDID
		this.putValue("d2dUdid", UdidProvider.getUdid(context));

		// Manufacturer
		this.putValue("manufacturer", DeviceUtils.getManufacturer());

		// Model
		this.putValue("model", DeviceUtils.getModel());

		// Timezone offset
		this.putValue("timeZoneOffset", DeviceUtils.getTimeZoneOffsetSeconds());
	}
}
