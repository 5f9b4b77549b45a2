package app.push.support;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of pending Metric objects, kept under the "MetricsSender" key; both methods read and pass
 * back the whole list.
 */
public class MetricsQueue {

    public static void flushMetrics(Context context) {

        SdkCore sdk = SdkCore.getInstance();

        // When sdk.getUserData() is null, the queued metrics are left as they are for a later flush.
        if (sdk.getUserData() == null)
            return;

        ArrayList<Metric> metrics = StorageUtils.loadObject(context, ArrayList.class, "MetricsSender", false);
        if (metrics.size() > 0) {
            for (Metric metric : metrics) {
                sdk.trackMetric(metric);
            }
            // The emptied list goes back under the same key, so the metrics just passed to trackMetric
            // are not flushed again.
            metrics.clear();
            StorageUtils.saveObject(context, metrics, "MetricsSender", false);
        }
    }

    public static void enqueueMetric(Context context, Metric metric) {

        ArrayList<Metric> metrics = StorageUtils.loadObject(context, ArrayList.class, "MetricsSender", false);

        // A new "pt" metric replaces queued ones of the same (or unknown) type
        if (metric.getCode().equals("pt")) {
            // Matches are collected first and removed after the loop, because removing while
            // iterating throws ConcurrentModificationException.
            List<Metric> metricForDelete = new ArrayList<>();
            for (Metric m : metrics) {
                String type = m.getCode();
                if (type == null || type.equals("pt")) {
                    metricForDelete.add(m);
                }
            }
            metrics.removeAll(metricForDelete);
        }
        metrics.add(metric);
        StorageUtils.saveObject(context, metrics, "MetricsSender", false);
    }
}
