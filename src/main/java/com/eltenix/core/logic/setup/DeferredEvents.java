/*
 * Holds tasks until SdkCore reports that tracking is on. runOrDefer runs a task at once when
 * tracking is enabled and queues it otherwise, and runDeferred later drains the queue in insertion
 * order.
 */
package com.eltenix.core.logic.setup;

import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.utils.log.DevLog;

import java.util.ArrayList;
import java.util.Iterator;

public class DeferredEvents {
    private ArrayList<Runnable> pending;

    public DeferredEvents() {
        pending = new ArrayList<Runnable>();
    }

    public void runDeferred() {
        DevLog.debug("ElteNix", "Run deferred events");
        Iterator<Runnable> i = pending.iterator();

        while (i.hasNext()) {
            Runnable r = i.next();
            if (r != null) {
                r.run();
            }
            // Each entry is removed after it runs, so a later runDeferred does not replay it.
            i.remove();
        }
    }

    public void runOrDefer(Runnable task) {
        if (task == null) {
            return;
        }
        if (SdkCore.getInstance().isTrackingEnabled()) {
            task.run();
        } else {
            pending.add(task);
        }
    }
}
