/*
 * Callback that receives an advertising ID string together with the isLAT flag.
 */
package com.eltenix.core.utils;

public interface AdvertisingIdListener
{
    void onAdvertisingIdResolved(String advertisingId, boolean isLAT);
}
