/*
 * Fetches the Play services app set id once per provider and caches it as a GoogleVendorInfo.
 * fetchVendorId starts the asynchronous AppSet task and hands a polling wrapper to a single-thread
 * executor. It then waits at most 15 seconds for the result. fetchInfo runs that under a lock
 * until one fetch succeeds. getId reads the cached value, returning null before that. No
 * limit-ad-tracking flag exists for this id, so that flag is always false.
 */
package ru.pelraro.mrgservice.internal.vendorid;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identity.IdProvider;

public final class GoogleVendorIdProvider implements IdProvider {

    private static volatile IdProvider instance = null;

    /**
     * Runs the polling wrappers one at a time on a single worker thread. A poll that outlives its
     * 15 second wait keeps running there until its task completes, and later polls queue behind
     * it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until a fetch succeeds, then fixed, so the AppSet lookup succeeds at most once per
     * provider.
     */
    private volatile AdvertisingInfo vendorInfo = null;

    GoogleVendorIdProvider() {
    }

    /**
     * Double-checked locking: the second read under the class lock stops racing first callers from
     * building two providers.
     */
    public static IdProvider getInstance() {
        IdProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (GoogleVendorIdProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GoogleVendorIdProvider();
                }
            }
        }
        return localInstance;
    }

    @Override
    public AdvertisingInfo fetchInfo(Context context) throws InterruptedException, ExecutionException, TimeoutException {
        MRGSLog.function();
        AdvertisingInfo localInfo = vendorInfo;
        if (localInfo == null) {
            // Concurrent first callers wait here for one fetch instead of each starting an AppSet
            // task and a poll.
            synchronized (this) {
                localInfo = vendorInfo;
                if (localInfo == null) {
                    // If fetchVendorId throws a timeout, an interruption or an ExecutionException,
                    // nothing is stored and the next call starts a new fetch.
                    localInfo = new GoogleVendorInfo(fetchVendorId(context));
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
     * Turns the asynchronous AppSet task into a blocking call. A failure inside the task reaches
     * the caller as an ExecutionException wrapping it. No result within 15 seconds gives a
     * TimeoutException, and an interrupt of the waiting thread gives an InterruptedException.
     */
    String fetchVendorId(Context context) throws InterruptedException, ExecutionException, TimeoutException {
        com.google.android.gms.appset.AppSetIdClient client = com.google.android.gms.appset.AppSet.getClient(context);

        Task<com.google.android.gms.appset.AppSetIdInfo> task = client.getAppSetIdInfo();
        FutureTask<com.google.android.gms.appset.AppSetIdInfo> action = new FutureTask<>(new GoogleVendorIdTask(task));
        // The FutureTask itself runs as the submitted Runnable, so waiting on action, not on the
        // future returned by submit, yields the AppSet result.
        executor.submit(action);

        com.google.android.gms.appset.AppSetIdInfo appSetIdResult = action.get(15, TimeUnit.SECONDS);
        return appSetIdResult.getId();
    }

    @Override
    public String getId() {
        return vendorInfo != null ? vendorInfo.getId() : null;
    }

    private static final class GoogleVendorInfo implements AdvertisingInfo {

        private final String vendorId;

        private GoogleVendorInfo(String vendorId) {
            super();
            this.vendorId = vendorId;
        }

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public String toString() {
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + false +
                    '}';
        }
    }

    /**
     * Blocks its worker thread until the Play services task is complete, then returns the result
     * or rethrows the task's failure, which the wrapping FutureTask records.
     */
    private static class GoogleVendorIdTask implements Callable<com.google.android.gms.appset.AppSetIdInfo> {

        final Task<com.google.android.gms.appset.AppSetIdInfo> task;

        private GoogleVendorIdTask(Task<com.google.android.gms.appset.AppSetIdInfo> task) {
            this.task = task;
        }

        @Override
        public com.google.android.gms.appset.AppSetIdInfo call() {
            // Poll until the task has finished
            while (!task.isComplete()) {
                try {
                    // Checks every 500 ms, so a task that finishes at 1.2 s is noticed at the
                    // third check, around 1.5 s.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Rethrows the original InterruptedException unchecked, ending the FutureTask
                    // with that exception.
                    throw sneakyThrow(e);
                }
            }

            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                // sneakyThrow never returns, so a recorded exception is rethrown as is. Only a
                // failure that carries no exception reaches the IllegalStateException below.
                Exception e = task.getException();
                if (e != null) {
                    sneakyThrow(e);
                }
                throw new IllegalStateException();
            }
        }

        // Rethrows any throwable without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            // Casting to a type variable is erased at runtime, so the throwable leaves unchanged
            // while the compiler treats it as unchecked. The RuntimeException return type lets
            // callers write throw in front of the call.
            throw (T) t;
        }
    }
}
