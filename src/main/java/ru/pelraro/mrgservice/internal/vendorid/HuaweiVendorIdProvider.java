/*
 * Fetches the Huawei OpenDevice ODID once per provider and caches it as a HuaweiVendorInfo.
 * fetchVendorId starts the asynchronous ODID task and polls it on a single-thread executor. It
 * then waits at most 15 seconds for the result. fetchInfo runs that under a lock until one fetch
 * succeeds, and getId reads the cached value, null before then. No method here declares a checked
 * exception, yet failures reach callers through sneakyThrow unchanged. The limit-ad-tracking flag
 * is always false.
 */
package ru.pelraro.mrgservice.internal.vendorid;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identity.IdProvider;

public final class HuaweiVendorIdProvider implements IdProvider {

    private static volatile IdProvider instance = null;

    /**
     * One worker thread runs the polling wrappers in turn. A poll still running after its caller's
     * 15 second wait keeps the thread until its task completes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until a fetch succeeds, then fixed, so the ODID lookup succeeds at most once per
     * provider.
     */
    private volatile AdvertisingInfo vendorInfo = null;

    HuaweiVendorIdProvider() {
    }

    /**
     * Double-checked locking: the second read under the class lock keeps racing first callers from
     * creating two providers.
     */
    public static IdProvider getInstance() {
        IdProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (HuaweiVendorIdProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new HuaweiVendorIdProvider();
                }
            }
        }
        return localInstance;
    }

    @Override
    public AdvertisingInfo fetchInfo(Context context) {
        MRGSLog.function();
        AdvertisingInfo localInfo = vendorInfo;
        if (localInfo == null) {
            // Concurrent first callers wait for one ODID fetch here instead of each starting their
            // own.
            synchronized (this) {
                localInfo = vendorInfo;
                if (localInfo == null) {
                    // Any throwable from fetchVendorId leaves the cache null, so the next call
                    // retries the whole fetch.
                    localInfo = new HuaweiVendorInfo(fetchVendorId(context));
                    vendorInfo = localInfo;
                }
            }
        }
        return localInfo;
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        // The vendor id carries no limit-ad-tracking flag, as its info reports.
        return false;
    }

    /**
     * Catches every throwable, including TimeoutException, ExecutionException,
     * InterruptedException and errors from getting the client, and rethrows it unchanged. Callers
     * therefore receive checked exceptions the signature does not declare.
     */
    String fetchVendorId(Context context) {
        try {
            Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();
            // The FutureTask is both what runs on the executor and what gets waited on, so its
            // result is the ODID task's result.
            FutureTask<OdidResult> action = new FutureTask<>(new HuaweiVendorIdTask(task));
            executor.submit(action);

            // Waits up to 15 seconds. A failure inside the ODID task arrives wrapped in an
            // ExecutionException.
            OdidResult appSetIdResult = action.get(15, TimeUnit.SECONDS);
            return appSetIdResult.getId();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getId() {
        return vendorInfo != null ? vendorInfo.getId() : null;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to a type variable is erased, so the throwable leaves unchanged while escaping
        // the checked-exception rule. The return type lets call sites write throw.
        throw (T) t;
    }

    /**
     * Immutable holder for the fetched ODID. Its toString always reports the flag as false,
     * matching isLimitAdTrackingEnabled.
     */
    private static final class HuaweiVendorInfo implements AdvertisingInfo {

        private final String vendorId;

        private HuaweiVendorInfo(String vendorId) {
            super();
            this.vendorId = vendorId;
        }

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public String toString() {
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + false +
                    '}';
        }
    }

    /**
     * Blocks its worker thread until the Huawei task is complete, then returns the result or
     * rethrows the failure for the wrapping FutureTask to record.
     */
    private static class HuaweiVendorIdTask implements Callable<OdidResult> {

        final Task<OdidResult> task;

        private HuaweiVendorIdTask(Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() {
            // Poll until the task has finished
            while (!task.isComplete()) {
                try {
                    // Checks every 500 ms, so a task that completes at 0.7 s is seen at the second
                    // check, about 1 s in.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
            }

            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                // sneakyThrow never returns, so a recorded exception is rethrown as is. Only a
                // failure with no exception falls through to the IllegalStateException.
                Exception e = task.getException();
                if (e != null) {
                    sneakyThrow(e);
                }
                throw new IllegalStateException();
            }
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            // Same erased cast as the outer helper, which this nested class uses because it is
            // static and declared on its own.
            throw (T) t;
        }
    }
}
