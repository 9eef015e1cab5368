/*
 * Generic read, write and delete operations over one value of type T.
 */
package com.mirabex.tunekast3.utils.preferences;

/**
 * One persisted value kept under a single preference key.
 */
public interface StoredValue<T> {

    T get();

    void set(T value);

    void remove();
}
