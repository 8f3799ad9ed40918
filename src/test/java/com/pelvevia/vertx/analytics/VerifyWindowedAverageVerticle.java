/*
 * Test verticle that subscribes to one topic, turns each message into a WindowedAverage and keeps
 * only the latest. After each message it runs the supplied predicate on that latest value. The
 * first time the predicate passes, the consumer is unregistered and the shared Async is completed,
 * which releases the test thread waiting on it. The test calls isVerified again afterwards, and
 * before any message arrives the value is null, so the predicate must handle null.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.ext.unit.Async;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyWindowedAverageVerticle extends AbstractVerticle {

    private Async async;
    private String listenTopic;
    private WindowedAverage theData = null;
    private MessageConsumer<Object> consumer = null;
    private Predicate<WindowedAverage> comparator;
    private static final Logger LOGGER = LoggerFactory.getLogger(VerifyWindowedAverageVerticle.class);

    public VerifyWindowedAverageVerticle(String listenTopic, Async async, Predicate<WindowedAverage> comparator) {
        this.async = async;
        this.listenTopic = listenTopic;
        this.comparator = comparator;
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
                theData = WindowedAverage.fromMessage(m.body());
                LOGGER.info("Message: {}", mapper.writeValueAsString(theData));

                // The isCompleted check keeps complete from being called again once the async is
                // already done.
                if(!async.isCompleted() && isVerified()) {
                    LOGGER.info("Unregistering consumer and completing async");
                    consumer.unregister();
                    async.complete();
                }
            } catch (Exception e) {
                // A message that fails to parse or makes the predicate throw is only logged. The
                // async stays open until a later message passes.
                LOGGER.error("Handling FAILED", e);
            }
        });
        LOGGER.info("configured consumer");
        startPromise.complete();
    }
}
