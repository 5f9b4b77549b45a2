/*
 * Lazily created singleton IdProvider that forwards to a delegate chosen by platform in init.
 * HUAWEI gets HuaweiAdvertisingIdProvider, FACEBOOK_CLOUD gets NoopIdProvider, and every other
 * value, null included, gets GoogleAdvertisingIdProvider. init also schedules a background
 * fetchInfo whose result is discarded and whose failures, Errors included, are only logged. Before
 * init, isInitialized is false, getId returns null and isLimitAdTrackingEnabled returns false.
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
import ru.pelraro.mrgservice.internal.advertisingid.HuaweiAdvertisingIdProvider;
import ru.pelraro.mrgservice.internal.advertisingid.GoogleAdvertisingIdProvider;
import ru.pelraro.mrgservice.utils.ThreadUtils;

public final class PlatformIdProvider implements IdProvider {

    private static PlatformIdProvider instance;
    private IdProvider delegate;

    PlatformIdProvider() {
    }

    static String getTag() {
        return tag;
    }

    private static final String tag = "c";

    private static IdProvider createDelegate(MRGSPlatform platform) {
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdProvider.getInstance();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoopIdProvider();
        } else {
            return GoogleAdvertisingIdProvider.getInstance();
        }
    }


    public static IdProvider getInstance() {
        PlatformIdProvider result = instance;
        if (result == null) {
            // The second check inside the lock keeps two racing threads from each creating an
            // instance.
            synchronized (PlatformIdProvider.class) {
                result = instance;
                if (result == null) {
                    result = new PlatformIdProvider();
                    instance = result;
                }
            }
        }
        return result;
    }

    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        PlatformIdProvider me = (PlatformIdProvider) getInstance();
        // Calling init again replaces the delegate and schedules another refresh.
        me.delegate = createDelegate(platform);
        me.refreshIdAsync();
    }

    public static boolean isInitialized() {
        PlatformIdProvider me = (PlatformIdProvider) getInstance();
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
        // There is no null check, so callers must run init first, as OpenUdid does by testing
        // isInitialized, or this throws NullPointerException.
        return delegate.fetchInfo(context);
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        // The local copy makes the null check and the call use the same delegate even if init runs
        // concurrently.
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
