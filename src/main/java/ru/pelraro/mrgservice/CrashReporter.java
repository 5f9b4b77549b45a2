/*
 * Replaces a thread's uncaught-exception handler. The new handler logs the crash, hands its stack
 * trace to the transfer manager, and then calls the handler the thread had before.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import ru.pelraro.mrgservice.internal.MRGSTransferManager;

/**
 * Reports a crash of a registered thread to the server (action "LogToServer"), then lets the
 * thread's former handler act.
 */
public final class CrashReporter {

    public static void registerThread(Thread thread) {
        // This is read before it is replaced so the chain keeps the old handler. If it is null,
        // nothing runs after the report.
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((crashed, error) -> {
            MRGSLog.error("crash in " + crashed.getName(), error);
            MRGSMap post = new MRGSMap("message", Log.getStackTraceString(error));
            MRGSMap params = new MRGSMap("GET", new MRGSMap("action", "LogToServer"));
            params.put("POST", post);
            MRGSTransferManager.send(params);
            if (previous != null) {
                previous.uncaughtException(crashed, error);
            }
        });
    }
}
