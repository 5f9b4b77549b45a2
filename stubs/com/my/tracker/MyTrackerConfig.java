/*
 * Here each setter only stores its value, whereas in MyTracker these settings change how the
 * tracker collects and sends data.
 */
package com.my.tracker;

/**
 * Stand-in for MyTracker's tracker config (the MyTracker SDK is not served here): it keeps the
 * values it is given.
 */
public final class MyTrackerConfig {
    public volatile boolean defaultVendorAppPackage;
    public volatile boolean trackingLocationEnabled;
    public volatile boolean autotrackingPurchaseEnabled = true;
    public volatile String proxyHost;
    public volatile int bufferingPeriod = 900;
    public volatile int forcingPeriod;
    public volatile int launchTimeout = 30;

    public void setDefaultVendorAppPackage() {
        defaultVendorAppPackage = true;
    }

    public void setTrackingLocationEnabled(boolean enabled) {
        trackingLocationEnabled = enabled;
    }

    public void setAutotrackingPurchaseEnabled(boolean enabled) {
        autotrackingPurchaseEnabled = enabled;
    }

    public void setProxyHost(String host) {
        proxyHost = host;
    }

    public void setBufferingPeriod(int seconds) {
        bufferingPeriod = seconds;
    }

    public void setForcingPeriod(int seconds) {
        forcingPeriod = seconds;
    }

    public void setLaunchTimeout(int seconds) {
        launchTimeout = seconds;
    }
}
