/*
 * Collects JSON messages from one event-bus address into a bounded, time-filtered buffer and
 * periodically publishes an aggregate of it to another address. start registers a consumer whose
 * handler parses each body into the data type and appends it to a queue, with a timestamp from the
 * supplied function. A timer then runs the subclass's doCalc on a worker thread every publish
 * interval. Each result is serialized, to JSON by default, and sent to the publish topic. init
 * must run before start or any data stream, because it creates the queue.
 */
package com.pelvevia.vertx.analytics;

import com.pelvevia.util.time.SystemTimeProvider;
import com.pelvevia.vertx.analytics.interfaces.ValueContainer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.EvictingQueue;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for handling the shared logic of creating a windowed data collection  calculation based on the provided data.  Has provision for filtering data to be used.
 * Periodically calculates an aggregation from the collected data based on the implementation of the doCalc() method.
 *
 * @param <D> The type of the data element used to create the data stream
 */
public abstract class WindowedFunctionVerticle<D extends ValueContainer, R extends WindowedEvent> extends AbstractVerticle {
    /**
     * Shared between the event-loop handler and the worker-thread calculation; every add and every
     * copy in this class synchronizes on it.
     */
    protected EvictingQueue<QueueDataWrapper<D>> _queue;
    private final Class<D> _dataClass;
    private long _publishIntervalMills;
    private long _windowMillis;
    private String _listenTopic;
    private String _publishTopic;
    private String _metricType;
    private final Function<D, Long> _timestampFcn;
    protected final ObjectMapper _mapper = new ObjectMapper();
    private Logger _logger = LoggerFactory.getLogger(getClass());

    protected WindowedFunctionVerticle(String listenTopic, String publishTopic, String metricType, long windowMilliseconds, long publishIntervalMills, Function<D, Long> timestampFcn, Logger logger) {
        _metricType = metricType;
        _listenTopic = listenTopic;
        _publishTopic = publishTopic;
        _windowMillis = windowMilliseconds;
        _publishIntervalMills = publishIntervalMills;
        _timestampFcn = timestampFcn;
        // A null logger falls back to one named after the runtime class.
        _logger = null != logger ? logger : this._logger;
        // The data class is read from the first type argument of the runtime class's direct
        // superclass, so a concrete subclass must fix its data type there. A raw superclass or a
        // type-variable argument makes these casts throw ClassCastException.
        this._dataClass = (Class<D>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public String getListenTopic() {
        return _listenTopic;
    }

    public String getPublishTopic() {
        return _publishTopic;
    }

    protected Logger getLogger() {
        return _logger;
    }

    /** How far back in time we go when calculating the aggregation */
    public long getWindowMillis() {
        return _windowMillis;
    }

    /** How frequently the calculated aggregation is published */
    public long getPublishIntervalMills() {
        return _publishIntervalMills;
    }

    public String getMetricType() {
        return _metricType;
    }

    protected D toInstance(String str) throws IOException {
        return _mapper.readValue(str, _dataClass);
    }

    /**
     * Only records younger than the window at this moment; the queue may already have evicted
     * older ones. handle adds on the event loop, so both stream a copy taken under the queue's lock.
     */
    public Stream<D> getDataStream() {
        long now = new SystemTimeProvider().currentTimeMillis();
        return copyQueue().stream().filter(getQueueDataWrapperPredicate(now)).map(w -> w.getData());
    }

    /**
     * Uses the same snapshot and window filter as getDataStream, but as a parallel stream; the
     * time is read once, so every record is judged against the same instant.
     */
    public Stream<D> getParallelDataStream() {
        long now = new SystemTimeProvider().currentTimeMillis();
        return copyQueue().parallelStream().filter(getQueueDataWrapperPredicate(now)).map(w -> w.getData());
    }

    /**
     * Copies under the same lock handle uses to add, so the stream iterates a private list while
     * new messages keep arriving.
     */
    private List<QueueDataWrapper<D>> copyQueue() {
        synchronized (_queue) {
            return new ArrayList<>(_queue);
        }
    }

    @Override
    public void init(Vertx vertx, Context context) {
        super.init(vertx, context);
        // Each init gets a new empty queue of capacity 100; once it is full, each add evicts the
        // oldest entry, so at most the last 100 records are ever aggregated, whatever their age.
        _queue = EvictingQueue.create(100);
    }

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        _logger.info("Metric Type: {}", this._metricType);
        _logger.info("Listen topic: {}", this._listenTopic);
        _logger.info("Publish topic: {}", this._publishTopic);
        _logger.info("Publish Interval: {}ms", this._publishIntervalMills);
        _logger.info("Window period: {}ms", this._windowMillis);
        // Every message on the listen topic goes to handle, which parses it and queues it.
        vertx.eventBus().consumer(this._listenTopic, message -> handle(message));

        // Fires every publish interval; the calculation moves to a worker thread so doCalc and
        // serialization stay off the event loop.
        vertx.setPeriodic(this._publishIntervalMills, timerId -> {
            _logger.trace("Periodic Event Fired");
            vertx.executeBlocking(blockingPromise -> {
                _logger.debug("Doing Calculation");
                List<R> results = doCalc();    // Do The Calculation
                _logger.debug("Number of results: {}", results.size());
                results.parallelStream().forEach(r -> {
                    try {
                        // After one serialization failure the promise is failed and later results
                        // are skipped, but results already running on other threads may still
                        // publish.
                        if (!blockingPromise.future().isComplete()) {
                            Object msg = getObjectToPublish(r); // turn aggregation to string
                            _logger.debug("Publishing to {}: {}", this._publishTopic, msg);
                            vertx.eventBus().publish(this._publishTopic, msg); // Publish the aggregation
                        }
                    } catch (IOException ioe) {
                        _logger.warn("failed to publish windowed data message", ioe);
                        blockingPromise.tryFail(ioe);
                    }
                });
                _logger.debug("Completing event");
                // Has no effect if a publish failure already failed the promise; the empty result
                // handler ignores both outcomes.
                blockingPromise.tryComplete();
            }, result -> { });
        });
        startPromise.complete();
    }

    protected abstract List<R> doCalc();

    /**
     * The default payload is the result as a JSON string; subclasses can override this to publish
     * another form.
     */
    protected Object getObjectToPublish(R r) throws IOException {
        return _mapper.writeValueAsString(r);
    }

    @NotNull
    protected Predicate<QueueDataWrapper<D>> getQueueDataWrapperPredicate(long now) {
        return d -> {
            long recordAge = now - d.getCreateEpoch();
            return recordAge < _windowMillis; // is within our window
        };
    }

    /**
     * Bodies that fail to parse are logged at debug and dropped. A null timestamp from the
     * function throws on unboxing inside the wrapper, and that exception is not caught here.
     */
    private void handle(Message<Object> event) {
        String bodyString = event.body().toString();
        getLogger().debug("Handling event: {}", bodyString);
        try {
            D data = toInstance(bodyString);
            getLogger().trace("handling new data: {}", data);
            synchronized (_queue) {
                _queue.add(new QueueDataWrapper<D>(data, _timestampFcn));
            }
            getLogger().trace("Queue depth: {}", _queue.size());
        } catch (IOException ioe) {
           getLogger().debug("Caught IOException parsing message. ", ioe);
        }
    }

    /**
     * Pairs a record with the timestamp taken once when it is queued, so the window filter never
     * calls the timestamp function again.
     */
    class QueueDataWrapper<D> {
        private long _createEpoch;
        private D _data;

        QueueDataWrapper(D data, Function<D, Long> timestampFcn) {
            this._createEpoch = timestampFcn.apply(data);
            this._data = data;
        }

        public long getCreateEpoch() {
            return _createEpoch;
        }

        public D getData() {
            return _data;
        }
    }

}
