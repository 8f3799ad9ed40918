package com.pelvevia.vertx.analytics;

import com.pelvevia.util.time.SystemTimeProvider;
import com.pelvevia.vertx.analytics.interfaces.LongValueContainer;

import java.util.Collections;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a simple windowed average calculation based on the provided data.  Has provision for filtering data to be
 * used.
 * <p>
 * Average is calculated over a window.  Updated periodically and published to a configurable
 * address.
 * <p>By default, metric value is stored as a JSON WindowedAverage object</p>
 *
 * @param <E> The type of the data element used to create the data stream
 */
public abstract class WindowedAverageVerticle<E extends LongValueContainer> extends WindowedFunctionVerticle<E, WindowedAverage> {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowedAverageVerticle.class);

    protected WindowedAverageVerticle(String listenTopic, String publishTopic, String metricType, long windowMilliseconds, long publishIntervalMills, Function<E, Long> timestampFcn) {
        super(listenTopic, publishTopic, metricType, windowMilliseconds, publishIntervalMills, timestampFcn, LOGGER);
    }

    // Calculate the new average values based on the data stream
    @Override
    protected List<WindowedAverage> doCalc() {
        // The window is anchored at this clock reading; getDataStream takes its own reading, so
        // the two can differ slightly.
        long windowEnd = new SystemTimeProvider().currentTimeMillis();
        // E.g. windowEnd 10000 with a 3000 ms window gives windowStart 7000.
        long windowStart = windowEnd - getWindowMillis();
        // An empty window yields an empty OptionalDouble, published below as a null average.
        OptionalDouble average = getDataStream().mapToLong(d -> d.getValue()).average();
        LOGGER.debug("average: {}", average);
        // Always exactly one result; the id joins the metric type and end time, e.g. "cpu-10000".
        return Collections.singletonList(new WindowedAverage.Builder()
            .withId(String.format("%s-%d", getMetricType(), windowEnd))
            .withAverage(average.isPresent() ? average.getAsDouble() : null)
            .withWindowDurationMillis(getWindowMillis())
            .withType(getMetricType())
            .withCreateEpoch(windowEnd)
            .withWindowStartEpoch(windowStart)
            .withWindowEndEpoch(windowEnd).build());
    }
}
