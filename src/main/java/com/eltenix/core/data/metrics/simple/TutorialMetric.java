/*
 * Tutorial metric with code "tr". It sends the step number and keeps it for getStep.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public final class TutorialMetric extends Metric {
    private static final long serialVersionUID = 1L;

    private final int step;

    public TutorialMetric(int step) {
        super("Tutorial", "tr");
        this.step = step;
        putValue("step", step);
    }

    public int getStep() {
        return step;
    }
}
