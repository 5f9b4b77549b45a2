/*
 * Lazily created singleton IdProvider that forwards each call to a delegate chosen by platform in
 * init. ANDROID gets the Google vendor-id provider, HUAWEI gets the Huawei one, and any other
 * value, null included, gets NoopIdProvider. init also schedules a background fetchInfo whose
 * result is discarded and whose failures, Errors included, are only logged. Before init,
 * isInitialized is false, getId returns null and isLimitAdTrackingEnabled returns false.
 */
package ru.pelraro.mrgservice.internal.identity;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.vendorid.GoogleVendorIdProvider;
import ru.pelraro.mrgservice.internal.vendorid.HuaweiVendorIdProvider;
import ru.pelraro.mrgservice.utils.ThreadUtils;

public class AdvertisingIdProvider implements IdProvider {

    private static AdvertisingIdProvider instance;
    private IdProvider delegate;

    AdvertisingIdProvider() {
    }

    static String getTag() {
        return tag;
    }

    private static final String tag = "h";

    private static IdProvider createDelegate(MRGSPlatform platform) {
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdProvider.getInstance();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdProvider.getInstance();
        }
        return new NoopIdProvider();
    }


    public static IdProvider getInstance() {
        AdvertisingIdProvider result = instance;
        if (result == null) {
            // Double-checked creation: the unlocked read skips the lock once the instance exists,
            // and the second read inside the lock keeps two racing threads from each creating one.
            synchronized (AdvertisingIdProvider.class) {
                result = instance;
                if (result == null) {
                    result = new AdvertisingIdProvider();
                    instance = result;
                }
            }
        }
        return result;
    }

    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        AdvertisingIdProvider me = (AdvertisingIdProvider) getInstance();
        // Calling init again replaces the delegate and schedules another refresh.
        me.delegate = createDelegate(platform);
        me.refreshIdAsync();
    }

    public static boolean isInitialized() {
        AdvertisingIdProvider me = (AdvertisingIdProvider) getInstance();
        return me.delegate != null;
    }

    private void refreshIdAsync() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    fetchInfo(context);
                } catch (Throwable t) {
                    MRGSLog.vp(getTag() + "couldn't update, cause: " + t.getMessage());
                }
            }
        });
    }

    @Override
    public AdvertisingInfo fetchInfo(Context context) throws GooglePlayServicesNotAvailableException, IOException, InterruptedException, ExecutionException, TimeoutException {
        // There is no null check here, so callers must run init first, as OpenUdid does by testing
        // isInitialized, or this throws NullPointerException.
        return delegate.fetchInfo(context);
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        // Reads the field once into a local, so the null check and the call use the same delegate
        // even if init runs concurrently.
        IdProvider delegate = this.delegate;
        return delegate != null && delegate.isLimitAdTrackingEnabled();
    }

    @Override
    public String getId() {
        IdProvider delegate = this.delegate;
        if (delegate != null) {
            return delegate.getId();
        } else {
            return null;
        }
    }
}
