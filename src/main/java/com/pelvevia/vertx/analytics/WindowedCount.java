/*
 * Carries one count for one classifier over a window and reads it from JSON with a shared Jackson
 * mapper. The nested Builder writes into a fresh instance and swaps in a new one on build, so one
 * builder can produce several independent counts. WindowedCountVerticle builds one count per
 * distinct grouping value and uses that value as both id and classifier.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class WindowedCount extends WindowedEvent {
        private static ObjectMapper gObjectMapper = new ObjectMapper();
        private Long count;
        /**
         * Starts as the empty string and the builder refuses null, so built counts never hold a
         * null classifier.
         */
        private String classifier = "";

        public Long getCount() {
            return count;
        }

        public String getClassifier() {
            return classifier;
        }

    /**
     * Reads the object's toString output as JSON, which fits message bodies carrying a serialized
     * count.
     */
    public static WindowedCount fromMessage(Object obj) throws IOException {
        return fromString(obj.toString());
    }

    public static WindowedCount fromString(String str) throws IOException {
        return gObjectMapper.readValue(str, WindowedCount.class);
    }

    public static class Builder {
        private WindowedCount inst = new WindowedCount();

        public Builder withId(String val) {
            inst.setId(val);
            return this;
        }

        public Builder withClassifier(String val) {
            if (null == val) throw new IllegalArgumentException("`classifier` cannot be null");
            inst.classifier = val;
            return this;
        }

        /**
         * A null count is stored as given; WindowedCountVerticle always passes a counting() result
         * of one or more.
         */
        public Builder withCount(Long val) {
            inst.count = val;
            return this;
        }

        public Builder withType(String val) {
            inst.setType(val);
            return this;
        }

        public Builder withCreateEpoch(long val) {
            inst.setCreateEpoch(val);
            return this;
        }

        public Builder withWindowStartEpoch(long val) {
            inst.setWindowStartEpoch(val);
            return this;
        }

        public Builder withWindowEndEpoch(long val) {
            inst.setWindowEndEpoch(val);
            return this;
        }

        public Builder withWindowDurationMillis(long val) {
            inst.setWindowDurationMillis(val);
            return this;
        }

        // Hands out the built instance and starts a fresh one for the next build
        public WindowedCount build() {
            WindowedCount built = inst;
            inst = new WindowedCount();
            return built;
        }
    }
}
