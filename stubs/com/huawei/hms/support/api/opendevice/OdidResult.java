package com.huawei.hms.support.api.opendevice;

/**
 * Stand-in for Huawei HMS's ODID result (HMS is not served here).
 */
public final class OdidResult {
    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
