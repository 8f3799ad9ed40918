/*
 * Adds the time window an event was measured over to the base event fields. Start, end and
 * duration are set independently and never checked against each other. The verticles set start to
 * end minus the window length, so a 3000 ms window ending at 10000 starts at 7000.
 */
package com.pelvevia.vertx.analytics;

/**
 * Base class to extend for windowed analytics events.  I.e. Any analytics event measured over a sliding window
 **/
public class WindowedEvent extends Event {
    private long windowStartEpoch;
    private long windowEndEpoch;
    private long windowDurationMillis;

    protected WindowedEvent() {
    }

    public long getWindowStartEpoch() {
        return windowStartEpoch;
    }

    protected final void setWindowStartEpoch(long windowStartEpoch) {
        this.windowStartEpoch = windowStartEpoch;
    }

    public long getWindowEndEpoch() {
        return windowEndEpoch;
    }

    protected final void setWindowEndEpoch(long windowEndEpoch) {
        this.windowEndEpoch = windowEndEpoch;
    }

    public long getWindowDurationMillis() {
        return windowDurationMillis;
    }

    protected final void setWindowDurationMillis(long windowDurationMillis) {
        this.windowDurationMillis = windowDurationMillis;
    }
}
