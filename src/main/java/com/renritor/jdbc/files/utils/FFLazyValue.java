package com.renritor.jdbc.files.utils;

/**
 * A value computed on first use and kept. A failed computation keeps nothing, so the next use
 * tries again.
 *
 * @param <V> the type of the value
 * @param <E> the exception the computation may throw
 */
public abstract class FFLazyValue<V, E extends Exception> {
    private V value;
    private boolean initialized;

    protected abstract V initialize() throws E;

    public synchronized V evaluate() throws E {
        if (!initialized) {
            value = initialize();
            initialized = true;
        }
        return value;
    }
}
