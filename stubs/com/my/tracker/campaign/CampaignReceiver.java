package com.my.tracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerAttribution;

/**
 * Stand-in for MyTracker's install campaign receiver (the MyTracker SDK is not served here): the
 * intent's "referrer" reaches the attribution listener as its deep link.
 */
public class CampaignReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyTracker.AttributionListener listener = MyTracker.attributionListener;
        String referrer = intent.getStringExtra("referrer");
        if (listener != null && referrer != null) {
            listener.onReceiveAttribution(new MyTrackerAttribution(referrer));
        }
    }
}
