/*
 * Describes the device for requests through one shared instance. Ids come from helper classes or
 * the system settings, the network type from the active network's capabilities, the model and
 * system from Build, locale values from the default Locale, and memory from this process's Java
 * runtime. Every method that reads MRGService.getAppContext() needs the SDK context to be set
 * first.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

import ru.pelraro.mrgservice.internal.identity.OpenUdid;
import ru.pelraro.mrgservice.internal.support.DeviceIdentifiers;

/**
 * The device as requests describe it: its ids, model, system, locale, memory and network.
 */
public final class MRGSDevice {
    private static final MRGSDevice INSTANCE = new MRGSDevice();

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    public static MRGSDevice getInstance() {
        return INSTANCE;
    }

    /** The open UDID, resolved once (advertising id, vendor id or device id) and then cached. */
    public void getOpenUDID(CallbackOpenUDID callback) {
        // callback::result adapts the SDK's callback to the one OpenUdid expects, and the answer
        // arrives through it rather than as a return value.
        OpenUdid.getInstance().getOpenUdid(MRGService.getAppContext(), callback::result);
    }

    public String getAdvertisingId() {
        return DeviceIdentifiers.getValidDeviceId();
    }

    public boolean isAdvertisingIdSet() {
        return DeviceIdentifiers.hasValidDeviceId();
    }

    /** 0 without a network, 2 on Wi-Fi, 1 on any other network. */
    public int getReachability() {
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports 2,
        // and cellular or Ethernet alone reports 1.
        ConnectivityManager connectivity = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (capabilities == null) {
            return 0;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1;
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        return Settings.Secure.getString(MRGService.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getName() {
        return Build.DEVICE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getPlatform() {
        return "Android";
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCountry() {
        // This can be an empty string when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public long getHwMemoryMax() {
        return Runtime.getRuntime().maxMemory();
    }

    public long getHwMemoryUse() {
        // Heap in use now, in bytes: the heap the runtime has claimed minus its free part.
        // getHwMemoryMax gives the most it may claim.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }
}
