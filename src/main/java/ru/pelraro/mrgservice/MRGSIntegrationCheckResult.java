/*
 * Describes the outcome of one integration check: its status and its report text.
 */
package ru.pelraro.mrgservice;

public interface MRGSIntegrationCheckResult {

    enum Status {
        PASSED, FAILED, DISABLED
    }

    Status getStatus();

    String getCheckResult();
}
