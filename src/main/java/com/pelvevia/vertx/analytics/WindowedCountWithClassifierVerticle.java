package com.pelvevia.vertx.analytics;

import com.pelvevia.util.time.SystemTimeProvider;
import com.pelvevia.vertx.analytics.interfaces.StringValueContainer;
import com.pelvevia.vertx.analytics.types.ClassifiedCount;
import com.pelvevia.vertx.analytics.types.GroupedClassifiedCount;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a simple windowed Count calculation based on the provided data.  Has provision for filtering data to be
 * used.
 * <p/>
 * Count is calculated over a window.  Updated periodically and published to a configurable
 * address.
 * <p>By default, metric value is stored as a JSON WindowedGroupedClassifiedCount object.</p>
 * Counts are grouped by id and then counted per value.
 *
 * @param <E> The type of the data element used to create the data stream.  The type is required to implement
 *            StringValueContainer so as to provide a grouping key/value to add granularity to count aggregations
 */
public abstract class WindowedCountWithClassifierVerticle<E extends StringValueContainer> extends WindowedFunctionVerticle<E, WindowedGroupedClassifiedCount> {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowedCountWithClassifierVerticle.class);

    protected WindowedCountWithClassifierVerticle(String listenTopic, String publishTopic, String metricType, long windowMilliseconds, long publishIntervalMills, Function<E, Long> timestampFcn) {
        super(listenTopic, publishTopic, metricType, windowMilliseconds, publishIntervalMills, timestampFcn, LOGGER);
   }

    /**
     * Final, so subclasses cannot change the grouping; yields one result per id.
     */
    @Override
    protected final List<WindowedGroupedClassifiedCount> doCalc() {
        long windowEnd = new SystemTimeProvider().currentTimeMillis();
        long windowStart = windowEnd - getWindowMillis();
        // Groups by id, then counts per value within each id, e.g. (a,x), (a,x), (a,y), (b,x) give
        // a={x=2, y=1} and b={x=1}. ConcurrentHashMap rejects null keys, so a null id or value
        // throws.
        ConcurrentMap<String, ConcurrentMap<String, Long>> result = getParallelDataStream().collect(
                Collectors.groupingByConcurrent(
                        StringValueContainer::getId, // id
                        ConcurrentHashMap::new,
                        Collectors.groupingByConcurrent(
                        StringValueContainer::getValue, // value
                        ConcurrentHashMap::new,
                        Collectors.counting())));
        // One result per id in no fixed order; an empty window gives an empty list.
        return result.entrySet().parallelStream().map(e -> {
            // The id doubles as the group name; an empty id makes build throw.
            WindowedGroupedClassifiedCount o = WindowedGroupedClassifiedCount.builder()
                    .withId(e.getKey())
                    .withType(getMetricType())
                    .withCreateEpoch(windowEnd)
                    .withWindowStartEpoch(windowStart)
                    .withWindowEndEpoch(windowEnd)
                    .withWindowDurationMillis(getWindowMillis())
                    .withResult(new GroupedClassifiedCount.Builder()
                            .withGroup(e.getKey())
                            .withCounts(
                                    e.getValue().entrySet().parallelStream().map(f -> new ClassifiedCount(f.getKey(), f.getValue())).collect(Collectors.toMap(ClassifiedCount::getClazz, Function.identity()))).build()).build();
            // Logged at info for every id on every period.
            LOGGER.info("Built: {}", o.toString());
            return o;
        }).collect(Collectors.toList());
    }
}
