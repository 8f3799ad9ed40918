package com.pelvevia.vertx.analytics;

import com.pelvevia.util.time.SystemTimeProvider;
import com.pelvevia.vertx.analytics.interfaces.StringValueContainer;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a simple windowed count calculation based on the provided data.  Has provision for filtering data to be
 * used.
 * <p>
 * Count is calculated over a window.  Updated periodically and published to a configurable
 * address.
 * <p>
 * Count calculations are grouped based as specified by the data container (by calling .getValue() on the input data stream)
 * </p>
 *
 * @param <E> The type of the data element used to create the data stream.  The type is required to implement StringValueContainer so as to
 *            provide a grouping key/value to add granularity to count aggregations
 * @see com.pelvevia.vertx.analytics.interfaces.StringValueContainer
 */
public abstract class WindowedCountVerticle<E extends StringValueContainer> extends WindowedFunctionVerticle<E, WindowedCount> {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowedCountVerticle.class);

    protected WindowedCountVerticle(String listenTopic, String publishTopic, String metricType, long windowMilliseconds, long publishIntervalMills, Function<E, Long> timestampFcn) {
        super(listenTopic, publishTopic, metricType, windowMilliseconds, publishIntervalMills, timestampFcn, LOGGER);
    }

    // Calculate the new Count values based on the data stream
    @Override
    protected List<WindowedCount> doCalc() {
        // Anchors the window at this clock reading, e.g. end 10000 with a 3000 ms window gives
        // start 7000.
        long windowEnd = new SystemTimeProvider().currentTimeMillis();
        long windowStart = windowEnd - getWindowMillis();
        // One entry per distinct value, e.g. values a, a, b give {a=2, b=1}; groupingBy throws
        // NullPointerException on a null value.
        Map<String, Long> result = getDataStream().collect(Collectors.groupingBy(StringValueContainer::getValue, Collectors.counting()));
        // One result per distinct value, used as both id and classifier; an empty value makes
        // build throw because ids may not be empty, and an empty window publishes nothing.
        return result.entrySet().stream().map(e -> new WindowedCount.Builder()
                .withId(e.getKey())
                .withClassifier(e.getKey())
                .withCount(e.getValue())
                .withWindowDurationMillis(getWindowMillis())
                .withType(getMetricType())
                .withCreateEpoch(windowEnd)
                .withWindowStartEpoch(windowStart)
                .withWindowEndEpoch(windowEnd).build())
                .collect(Collectors.toList());
    }
}
