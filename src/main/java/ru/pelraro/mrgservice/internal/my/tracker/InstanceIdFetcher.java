/*
 * When run, reads the MyTracker instance id for the stored context. It then posts an
 * InstanceIdDelivery through ThreadUtils.runOnUiThread, so the consumer is called from that posted
 * task rather than from the lookup.
 */
package ru.pelraro.mrgservice.internal.my.tracker;

import android.content.Context;

import com.my.tracker.MyTracker;

import ru.pelraro.mrgservice.utils.ThreadUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

class InstanceIdFetcher implements Runnable {

    final Context context;
    final Consumer consumer;

    InstanceIdFetcher(MyTrackerImpl myTrackerImpl, Context context, Consumer consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        String instanceId = MyTracker.getInstanceId(context);
        ThreadUtils.runOnUiThread(new InstanceIdDelivery(this, instanceId));
    }
}
