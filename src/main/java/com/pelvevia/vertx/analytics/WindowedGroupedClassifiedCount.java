/*
 * Windowed result holding a GroupedClassifiedCount. It is parsed from JSON with the shared mapper
 * and built through its own builder subclass.
 */
package com.pelvevia.vertx.analytics;

import com.pelvevia.vertx.analytics.types.GroupedClassifiedCount;

import java.io.IOException;

public class WindowedGroupedClassifiedCount extends WindowedResult<GroupedClassifiedCount> {
    public static WindowedGroupedClassifiedCount fromMessage(Object obj) throws IOException {
        return fromString(obj.toString());
    }
    public static WindowedGroupedClassifiedCount fromString(String str) throws IOException {
        return mapper.readValue(str, WindowedGroupedClassifiedCount.class);
    }

    public static WindowedGroupedClassifiedCountBuilder<?> builder() {
        return new WindowedGroupedClassifiedCountBuilder();
    }

    /**
     * Only the result appears in the text, so id and window fields are left out of the logged form
     * and out of the hash below.
     */
    @Override
    public String toString() {
        return String.format("WindowsGroupedClassifiedCount<%s>", getResult());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
