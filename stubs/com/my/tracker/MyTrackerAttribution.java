package com.my.tracker;

/**
 * Stand-in for MyTracker's attribution (the MyTracker SDK is not served here): a deep link.
 */
public final class MyTrackerAttribution {
    private final String deeplink;

    public MyTrackerAttribution(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getDeeplink() {
        return deeplink;
    }
}
