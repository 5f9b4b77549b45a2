/*
 * Reads the stored string with a null default and wraps it, so callers test presence on the
 * Optional instead of checking for null.
 */
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The hash of the GDPR agreement the user accepted, kept under "MRGSGdprHash"; empty until one
 * is accepted.
 */
final class GdprHashProvider {

    static Optional<String> getGdprHash() {
        return Optional.ofNullable(AppUtils.readString("MRGSGdprHash", null));
    }
}
