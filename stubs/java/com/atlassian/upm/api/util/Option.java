// Stand-in for UPM's Option: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> option(T value) {
        return new Option<T>(value);
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }
}
