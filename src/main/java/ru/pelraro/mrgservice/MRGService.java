/*
 * Entry point of the SDK. service(...) passes the start on to the MRGServiceImpl singleton, and
 * this class holds the context that helpers such as AppUtils and MRGSDevice read through
 * getAppContext().
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mrgservice.internal.MRGServiceImpl;

/**
 * The service SDK: service(...) starts it once per process.
 */
public abstract class MRGService {
    /**
     * Null until setAppContext is called; volatile so a value set at start is seen by every
     * thread.
     */
    private static volatile Context appContext;

    public static MRGService getInstance() {
        return MRGServiceImpl.getInstance();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Being protected, this can be called only from this package or from subclasses.
     */
    protected static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Starts the SDK with the app's id and secret. The settings come from the two Bundles when
     * either is given (options, and one Bundle per external SDK), else from assets/MRGService.xml.
     * The delegate is not used here.
     */
    public static void service(Context context, Object delegate, String appId, String appSecret,
                               Bundle options, Bundle externalSdkBundles) {
        ((MRGServiceImpl) getInstance()).start(context, appId, appSecret, options, externalSdkBundles);
    }

    public abstract boolean isInitialized();

    public abstract boolean isTestDevice();

    public abstract boolean isCrashReportEnabled();

    /** Sends the integration check (debug mode only) and logs its report. */
    public abstract void checkIntegration();
}
