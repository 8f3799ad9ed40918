/*
 * Generic test verticle that collects results from a topic into a map. builderFcn turns each
 * message body into a T, and keyFcn picks its key, so a later result with the same key replaces
 * the earlier one. After each insert the predicate sees the whole map. When it first returns true,
 * the consumer is unregistered and the Async is completed. The map starts empty and is never null,
 * so the predicate can safely be evaluated before any message arrives.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.ext.unit.Async;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyWindowedCountVerticle<T>  extends AbstractVerticle {

    private Async async;
    private String listenTopic;
    private Map<String, T> theData = new HashMap<>();
    private MessageConsumer<Object> consumer = null;
    private Predicate<Map<String, T>> comparator;
    private Function<T,String> keyFcn;
    private Function<Object,T> builderFcn;
    private static final Logger LOGGER = LoggerFactory.getLogger(VerifyWindowedCountVerticle.class);

    public VerifyWindowedCountVerticle(String listenTopic, Async async, Predicate<Map<String, T>> comparator,
                                        Function<T,String> keyFcn, Function<Object,T> builderFcn) {
        this.async = async;
        this.listenTopic = listenTopic;
        this.comparator = comparator;
        this.keyFcn = keyFcn;
        this.builderFcn = builderFcn;
    }

    boolean isVerified() {
        return comparator.test(theData);
    }

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        //Subscribe to the listen topic
        LOGGER.info("Starting on topic `{}`", listenTopic);
        consumer = vertx.eventBus().consumer(listenTopic, m -> {
            try {
                LOGGER.info("Handling message");
                T d = builderFcn.apply(m.body());
                LOGGER.info("Message: {}", mapper.writeValueAsString(theData));
                // For example, if keyFcn returns the classifier, results for "a", then "b", then
                // "a" leave two entries, and the second "a" replaces the first.
                theData.put(keyFcn.apply(d),d);
                if(!async.isCompleted() && isVerified()) {
                    LOGGER.info("Unregistering consumer and completing async");
                    consumer.unregister();
                    async.complete();
                }
            } catch (Exception e) {
                // If builderFcn or keyFcn throws, the insert is skipped and the failure appears
                // only in the log.
                LOGGER.error("Handling FAILED", e);
            }
        });
        LOGGER.info("configured consumer");
        startPromise.complete();
    }
}
