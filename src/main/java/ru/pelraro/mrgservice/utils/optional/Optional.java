/*
 * Holds either one value or nothing, with a null field meaning absent. Every empty instance is the
 * same shared object. of rejects null, ofNullable turns null into empty, get throws when absent,
 * and ifPresent calls the consumer only when a value exists.
 */
package ru.pelraro.mrgservice.utils.optional;

import java.util.NoSuchElementException;

public final class Optional<T> {
    /**
     * A single shared empty instance; the cast in empty() works for any T because it holds no
     * value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        // Null maps to the shared empty instance, so no new object is allocated.
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
