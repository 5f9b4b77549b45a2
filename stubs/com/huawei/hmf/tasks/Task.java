package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei HMS's Task (HMS is not served here): an already finished task.
 */
public final class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * Always true here; an HMS Task can still be pending and reports its outcome through
     * listeners.
     */
    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
