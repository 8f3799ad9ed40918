/*
 * Windowed event carrying one generic result payload; subclasses parse JSON through the shared
 * static mapper.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

public class WindowedResult<T> extends WindowedEvent {
    protected static final ObjectMapper mapper = new ObjectMapper();
    private T result;

    public T getResult() {
        return result;
    }

    protected final void setResult(T result) {
        this.result = result;
    }
}
