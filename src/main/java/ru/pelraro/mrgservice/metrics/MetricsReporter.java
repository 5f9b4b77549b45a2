/*
 * Queues metric reports on one background thread, where each event is enriched and stored. The
 * stored batch goes to RequestQueue once 5 events are waiting or 5 minutes have passed since the
 * last flush.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.RequestQueue;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public class MetricsReporter {

	private static volatile MetricsReporter instance;

	public static MetricsReporter getInstance() {
		if (instance == null) {
			synchronized(MetricsReporter.class) {
				if(instance == null) {
					instance = new MetricsReporter(MRGService.getAppContext());
				}
			}
		}
		return instance;
	}

	private static final int MAX_EVENT_COUNT = 5;
	private static final int flushIntervalSeconds = (int)TimeUnit.MINUTES.toSeconds(5);

	private final MetricStorage storage;
	private final Executor executor = Executors.newSingleThreadExecutor();
	private volatile long lastFlushTime = 0;

	MetricsReporter(Context context) {
		storage = new MetricStorage(context);
	}

	/**
	 * Returns at once; enrichment, storage and the flush check run only after the executor picks
	 * up the task.
	 */
	public void report(final MetricEvent event) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				MetricEnricher.enrich(event, new Consumer<MetricEvent>() {
					@Override
					public void accept(MetricEvent metricEvent) {
						storage.addEvent(metricEvent);
						flushIfDue();
					}
				});
			}
		});
	}

	public void flush() {
		// Before the service is initialized, nothing is read or sent and lastFlushTime is left
		// unchanged, so events pile up and each later flushIfDue tries again.
		if (MRGService.getInstance().isInitialized()) {
			lastFlushTime = AppUtils.currentTimeSeconds();
			List<MetricEvent> metricEvents = storage.readAndClear();
			if (metricEvents.size() > 0) {
				RequestQueue.getInstance().sendMetrics(metricEvents);
			}
		}
	}

	public synchronized void flushIfDue() {
		int currentCount = storage.getCount();
		long currentTime = AppUtils.currentTimeSeconds();
		// lastFlushTime starts at 0, so the first check always calls flush. After a flush at
		// t=1000, the next time-based flush is due at 1300, unless 5 events arrive first.
		long nextFlushTime = lastFlushTime + flushIntervalSeconds;
		if (currentCount >= MAX_EVENT_COUNT || currentTime >= nextFlushTime) {
			flush();
		}
	}
}
