/*
 * Holds the outcome of an integration check, a status and its result text, and exposes them only
 * through the MRGSIntegrationCheckResult interface.
 */
package ru.pelraro.mrgservice.internal.check;

import ru.pelraro.mrgservice.MRGSIntegrationCheckResult;

public final class IntegrationCheckResultImpl implements MRGSIntegrationCheckResult {

    private final Status status;
    private final String checkResult;

    IntegrationCheckResultImpl(Status status, String checkResult) {
        super();
        this.status = status;
        this.checkResult = checkResult;
    }

    /**
     * Static factory that lets callers outside the package create results. Both values are stored
     * as given, null included, and never change.
     */
    public static MRGSIntegrationCheckResult create(Status status, String checkResult) {
        return new IntegrationCheckResultImpl(status, checkResult);
    }

    @Override
    public String getCheckResult() {
        return checkResult;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * Quotes the check text so that an empty or padded result stays visible in logs.
     */
    @Override
    public String toString() {
        return "MRGSIntegrationCheckResult{" +
                "status=" + status +
                ", checkResult='" + checkResult + '\'' +
                '}';
    }
}
