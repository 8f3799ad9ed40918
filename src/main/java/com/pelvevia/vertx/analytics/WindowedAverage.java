/*
 * Carries one windowed average and reads it from JSON with a shared Jackson mapper. The nested
 * Builder writes straight into a fresh instance through the protected setters inherited from Event
 * and WindowedEvent. WindowedAverageVerticle fills that builder once per calculation, taking the
 * window bounds from the current time.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class WindowedAverage extends WindowedEvent {
    private static ObjectMapper gObjectMapper = new ObjectMapper();
    private Double average;
    public Double getAverage() {
        return average;
    }

    /**
     * Parses the object's string form as JSON, which suits message bodies that hold the serialized
     * event.
     */
    public static WindowedAverage fromMessage(Object obj) throws IOException {
        return fromString(obj.toString());
    }

    public static WindowedAverage fromString(String str) throws IOException {
        return gObjectMapper.readValue(str, WindowedAverage.class);
    }

    public static class Builder {
        private WindowedAverage inst = new WindowedAverage();

        /**
         * A null or empty id throws IllegalArgumentException through setId, and the instance being
         * built is left as it was.
         */
        public Builder withId(String val) {
            inst.setId(val);
            return this;
        }

        /**
         * Null is accepted; WindowedAverageVerticle passes it when no record fell inside the
         * window.
         */
        public Builder withAverage(Double val) {
            inst.average = val;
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
        public WindowedAverage build() {
            WindowedAverage built = inst;
            inst = new WindowedAverage();
            return built;
        }
    }

}
