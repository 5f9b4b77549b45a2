/*
 * Here the setters only keep the ids, whereas MyTracker sends them with tracked data.
 */
package com.my.tracker;

/**
 * Stand-in for MyTracker's tracker params (the MyTracker SDK is not served here).
 */
public final class MyTrackerParams {
    public volatile String mrgsAppId;
    public volatile String mrgsUserId;
    public volatile String mrgsId;
    private volatile String customUserId;

    public void setMrgsAppId(String id) {
        mrgsAppId = id;
    }

    public void setMrgsUserId(String id) {
        mrgsUserId = id;
    }

    public void setMrgsId(String id) {
        mrgsId = id;
    }

    public void setCustomUserId(String id) {
        customUserId = id;
    }

    public String getCustomUserId() {
        return customUserId;
    }
}
