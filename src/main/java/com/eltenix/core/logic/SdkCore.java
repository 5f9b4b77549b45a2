/*
 * Drives metric tracking through one shared instance. Public calls wrap their work in runnables
 * handed to taskQueue.runOrDefer. runDeferred is called from init when there is no user data, and
 * from networkListener once server settings arrive. init builds the SdkConfig, loads storages,
 * creates a main-looper Handler and requests the worker server. On success the listener stores the
 * settings and starts two self-rescheduling timers on that handler: a flush timer and an alive
 * timer. trackMetric records into the users storage and flushes on immediate metrics or when the
 * pending count reaches the event limit. stopTracking saves state and cancels both timers.
 */
package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.simple.AliveMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;
import com.eltenix.core.logic.people.PlayerProfileManager;
import com.eltenix.core.logic.setup.ActivityTracker;
import com.eltenix.core.logic.setup.DeferredEvents;
import com.eltenix.core.logic.setup.InitValidator;
import com.eltenix.core.logic.setup.SdkConfig;
import com.eltenix.core.network.ConfigCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.DevLog;

import app.push.build.BuildInfo;
import app.push.support.SupportManager;
import app.push.support.MetricsQueue;

import java.util.HashMap;

public final class SdkCore {

    /**
     * Created on the first getInstance call, together with its ActivityTracker.
     */
    private static SdkCore instance;

    /**
     * Null until init, so the scheduling and stopTracking code skips timer work while it is unset.
     */
    private Handler mainHandler;
    /**
     * Null until init passes validation; the public getters return null or a fresh default
     * NetworkConfig while it is unset.
     */
    private SdkConfig sdkConfig;
    private ActivityTracker lifecycleCallbacks;
    private PlayerProfileManager playerProfiles;
    /**
     * Every public operation, and both schedulers, submit their work through this queue.
     */
    private DeferredEvents taskQueue;
    private String apiKey;

    private SdkCore() {
        this.taskQueue = new DeferredEvents();
        playerProfiles = new PlayerProfileManager();
    }

    /**
     * Flushes, tracks an AliveMetric, flushes again and re-posts itself. With the default
     * aliveTimeout of 300 seconds it repeats every 300000 ms.
     */
    private Runnable aliveRunnable = new Runnable() {
        @Override
        public void run() {
            flushPendingEvents();

            AliveMetric metric = new AliveMetric();
            trackMetric(metric);

            flushPendingEvents();
            scheduleAlive();
        }
    };

    /**
     * Flushes only when the config is ready, but always reschedules, so the timer keeps ticking
     * while the config is not ready. With the default timeForRequest of 120 seconds it fires every
     * 120000 ms.
     */
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            if (sdkConfig != null && sdkConfig.isReady()) {
                flushEvents();
            }
            scheduleFlush();
        }
    };

    /**
     * removeCallbacks before postDelayed keeps at most one alive run pending, and each call
     * restarts its countdown. flushEvents calls this, so every flush pushes the next alive metric
     * back.
     */
    private void scheduleAlive() {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (mainHandler != null) {
                    mainHandler.removeCallbacks(aliveRunnable);
                    mainHandler.postDelayed(aliveRunnable, sdkConfig.getSettings().getAliveTimeoutMs());
                }
            }
        });
    }

    /**
     * Same restart pattern as scheduleAlive, timed by getTimeForRequestMs.
     */
    private void scheduleFlush() {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (mainHandler != null) {
                    mainHandler.removeCallbacks(flushRunnable);
                    mainHandler.postDelayed(flushRunnable, sdkConfig.getSettings().getTimeForRequestMs());
                }
            }
        });
    }

    /**
     * Example: with an event limit of 10, a pending count of 10 flushes now, while 9 waits for the
     * flush timer or a later metric.
     */
    private void checkFlushThreshold() {
        if (!sdkConfig.isReady()) {
            return;
        }
        int limit = sdkConfig.getEventLimit();
        int pending = sdkConfig.getUsersStorage().getPendingCount();
        if (pending >= limit) {
            flushEvents();
        }
    }

    /**
     * Does nothing when nothing is pending. Otherwise it restarts the alive countdown and persists
     * the users storage.
     */
    private void flushEvents() {
        if (!sdkConfig.isReady()) {
            return;
        }

        if (sdkConfig.getUsersStorage().getPendingCount() > 0) {
            scheduleAlive();
            sdkConfig.saveUsersStorage();
        }
    }

    public static SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
            instance.lifecycleCallbacks = new ActivityTracker();
        }
        return instance;
    }

    /**
     * Returns quietly before init. Exceptions from MetricsQueue are printed, not rethrown.
     * networkListener calls this last.
     */
    public void initAdvertising() {
        if (sdkConfig == null || sdkConfig.getContext() == null) return;
        try {
            MetricsQueue.flushMetrics(sdkConfig.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Отправляет реферральные атрибуты текущего пользователя, если они ещё не были отправлены
     *
     * @param referrals данные атрибуции {@link ReferralProperty}
     */
    public void sendReferral(final HashMap<ReferralProperty, String> referrals) {
        // Sends referral data at most once per active user: the metric is stored on UserData right
        // after tracking, so later calls are only logged.
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                UserData active = sdkConfig.getUsersStorage().getActiveUserData();
                if (active.getReferralMetric() == null) {
                    ReferralMetric metric = new ReferralMetric(referrals);
                    trackMetric(metric);
                    active.setReferralMetric(metric);
                } else {
                    DevLog.debug("ElteNix", "Referral data of the current user is already sent");
                }
            }
        });
    }

    /**
     * Сбрасывает накопленные метрики, если они есть, даже если пороговое значение количества еще не достигнуто
     */
    public void flushPendingEvents() {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                UserTrackingState usersStorage = sdkConfig.getUsersStorage();
                // Unlike the other tasks, this one tolerates a null users storage.
                if (usersStorage != null && usersStorage.getPendingCount() > 0) {
                    flushEvents();
                }
            }
        });
    }

    /**
     * Restarts both timers before the session check runs.
     */
    public void onSessionRestart() {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                scheduleAlive();
                scheduleFlush();
                sdkConfig.getUsersStorage().checkSession();
            }
        });
    }

    /**
     * Отправляет шаг туториала под номером step, если он ещё не был отправлен
     *
     * @param step номер шага туториала
     */
    public void sendTutorialStep(final int step) {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                UserTrackingState usersStorage = sdkConfig.getUsersStorage();
                // Deduplicates by step number: after step 3 is tracked, setStorageCounter(3) marks
                // it, and a second call for step 3 is logged and dropped.
                if (usersStorage.checkFlag(step)) {
                    DevLog.debug("ElteNix", "This tutorial step already sent. Skipped...");
                } else {
                    TutorialMetric tutorialMetric = new TutorialMetric(step);
                    trackMetric(tutorialMetric);

                    // Запоминаем, что данный шаг уже отправлен
                    usersStorage.setStorageCounter(step);
                }
            }
        });
    }

    /**
     * Synchronized on the instance. It saves the SdkConfig storages and then the SupportManager
     * state.
     */
    synchronized void saveState() {
        sdkConfig.saveStorages();
        SupportManager.getInstance().save(sdkConfig.getContext());
    }

    /**
     * Записывает переданную метрику в хранилище и проверяет критерии отправки
     *
     * @param metric метрика
     */
    public void trackMetric(final Metric metric) {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                // Записываем новую метрику и проверяем условие
                // немедленной отправки
                sdkConfig.getUsersStorage().track(metric);
                // An immediate metric flushes at once; any other metric flushes only when the
                // threshold in checkFlushThreshold is met.
                if (metric.isImmediate()) {
                    flushEvents();
                } else {
                    checkFlushThreshold();
                }
            }
        });
    }

    /**
     * Lets callers queue arbitrary work behind the same readiness gate as the SDK's own tasks.
     */
    public void post(Runnable task) {
        taskQueue.runOrDefer(task);
    }

    /**
     * Отправляет пользовательское событие
     *
     * @param eventName  Имя события
     * @param eventParam Параметры события
     */
    public void sendCustomEvent(final String eventName, final CustomEventParams eventParam) {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                // The null name is checked inside the task, so a null call still passes through
                // the queue before being dropped.
                if (eventName == null) return;

                CustomEvent customEvent = new CustomEvent(eventName, eventParam);
                trackMetric(customEvent);
            }
        });
    }

    /**
     * Функция для прекращения сбора метрик
     */
    public void stopTracking() {
        taskQueue.runOrDefer(new Runnable() {
            @Override
            public void run() {
                UserTrackingState usersStorage = sdkConfig.getUsersStorage();

                usersStorage.trackUserEngagement();

                // сохраняем текущее состояние
                saveState();

                // Cancels both timers; onSessionRestart posts them again.
                if (mainHandler != null) {
                    mainHandler.removeCallbacks(aliveRunnable);
                    mainHandler.removeCallbacks(flushRunnable);
                }
            }
        });
    }

    public PlayerProfileManager getPlayerProfiles() {
        return this.playerProfiles;
    }

    public String getApiKey() {
        return sdkConfig == null ? null : sdkConfig.getAppKey();
    }

    public Context getContext() {
        return sdkConfig == null ? null : sdkConfig.getContext();
    }

    public NetworkConfig getNetworkConfig() {
        // Before init, this returns a new default NetworkConfig on each call, and nothing is
        // stored.
        return sdkConfig == null ? new NetworkConfig() : sdkConfig.getSettings();
    }

    public String getSecretKey() {
        return sdkConfig == null ? null : sdkConfig.getSecretKey();
    }

    public UserTrackingState getUserData() {
        return sdkConfig == null ? null : sdkConfig.getUsersStorage();
    }

    public void init(Context context, String apiKey, String secretKey) {
        InitValidator validator = new InitValidator();
        // The validator also receives the current sdkConfig. When it rejects, init returns with no
        // state changed.
        if (!validator.isConfigValid(context, apiKey, secretKey, sdkConfig)) {
            return;
        }
        SdkConfig.Builder builder = new SdkConfig.Builder(context);
        builder.withAppKey(apiKey);
        builder.withSecretKey(secretKey);
        builder.withPendingUserId(this.apiKey);
        sdkConfig = builder.build();
        // Storages are loaded before start so the config starts with the persisted user data.
        sdkConfig.loadStorages();
        sdkConfig.start();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Without user data no server request is made; the deferred tasks run at once, and the
        // timers and lifecycle callbacks are never set up.
        if (sdkConfig.hasUsersData()) {
            MetricsSender.requestWorkerServer(context, networkListener);
        } else {
            taskQueue.runDeferred();
            DevLog.debug("ElteNix", "Tracking was disabled for this device");
        }
    }

    public boolean isTrackingEnabled() {
        return sdkConfig != null && sdkConfig.isReady();
    }

    /**
     * Receives the server settings. The order matters: settings are stored and saved before
     * deferred tasks run and before the timers read their intervals from them.
     */
    private final ConfigCallback networkListener = new ConfigCallback() {
        @Override
        public void onConfigReceived(NetworkConfig settings) {
            sdkConfig.setSettings(settings);
            sdkConfig.saveStorages();

            // Fills the shared advertising id from the first of the stored primary ids when none
            // is set yet.
            if (DeviceUtils.advertisingId == null) {
                String[] ids = DeviceUtils.parsePrimaryIds(sdkConfig.getUsersStorage());
                DeviceUtils.advertisingId = ids[0];
            }
            taskQueue.runDeferred();
            scheduleFlush();
            scheduleAlive();
            initAdvertising();

            // Activity lifecycle callbacks are registered only after the settings arrive.
            Application application = (Application) sdkConfig.getContext().getApplicationContext();
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            DevLog.debug("ElteNix", "Init sdk with key " + sdkConfig.getAppKey() + " and version " + BuildInfo.getVersion());
        }
    };
}
