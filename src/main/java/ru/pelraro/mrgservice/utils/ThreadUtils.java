/*
 * Runs tasks on one shared background pool or posts them to the main looper. It also tells whether
 * the caller is on the main thread, and sleeps without losing an interruption.
 */
package ru.pelraro.mrgservice.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {
    /**
     * A cached pool creates threads as needed and reuses idle ones, so a task never waits for a
     * free thread.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        MAIN.post(task);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sleep clears the interrupt flag when it throws; setting it again lets callers still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
