/*
 * Read-only pairing of a value of type T with a string id.
 */
package com.pelvevia.vertx.analytics.interfaces;

public interface ValueContainer<T> {
    T getValue();
    String getId();
}
