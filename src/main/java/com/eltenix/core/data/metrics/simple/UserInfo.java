/*
 * Builds the "ui" metric with locale, carrier, network operator and HTTP user agent. It also adds
 * the optional cross uid and registration time, but only when they carry data.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.TelephonyUtils;

import java.util.Locale;

public final class UserInfo extends Metric {
	private static final long serialVersionUID = 3534202138558134410L;
	
	public UserInfo(Context context, String crossUid, long registered) {
		super("User Info", "ui");

		Locale locale = context.getResources().getConfiguration().locale;
		// A null configuration locale is stored as an empty string rather than left out.
		this.putValue("locale", (locale == null) ? "" : locale.toString());
		
		String carrier = TelephonyUtils.getCarrier(context);
		if(!carrier.equals("")){
			this.putValue("carrier", carrier);
		}
		
		int networkOperator = TelephonyUtils.getNetworkOperator(context);
		// A value of zero leaves the networkOperator key out.
		if(networkOperator != 0){
			this.putValue("networkOperator", networkOperator);
		}
		
		this.putValue("userAgent", System.getProperty("http.agent"));
		
		if( crossUid !=null && !crossUid.equals("")) {
		    this.putValue("crossUid", crossUid);
		}
		
		// Only positive registration times are sent; zero or a negative value leaves the key out.
		if(registered > 0){
			this.putValue("registered", registered);
		}
	}
}
