/*
 * Windowed result whose payload is a single Double. It is parsed from JSON with the mapper shared
 * through WindowedResult and created through its own builder subclass.
 */
package com.pelvevia.vertx.analytics;

import java.io.IOException;

public class WindowedDoubleResult extends WindowedResult<Double> {
    public static WindowedDoubleResult fromMessage(Object obj) throws IOException {
        return fromString(obj.toString());
    }
    public static WindowedDoubleResult fromString(String str) throws IOException {
        return mapper.readValue(str, WindowedDoubleResult.class);
    }
    public static WindowedDoubleResultBuilder<?> builder() {
        return new WindowedDoubleResultBuilder();
    }

}
