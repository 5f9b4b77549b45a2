/*
 * A one-method callback that takes a single value, used by Optional.ifPresent.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Consumer<T> {
    void accept(T value);
}
