/*
 * Checks end to end that the windowed classifier counter groups published test messages by id and
 * counts the distinct classifier values in each group. A verifier verticle is deployed first and
 * given the target's publish topic, the shared Async, a predicate over a map of decoded results
 * keyed by id, a key extractor and a JSON decoder. The target is deployed only after the verifier
 * is up, and only then are eight test messages published to the target's listen topic. The test
 * thread blocks on the Async and then asserts the verifier's isVerified flag.
 */
package com.pelvevia.vertx.analytics;

import com.pelvevia.vertx.analytics.types.GroupedClassifiedCount;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(VertxUnitRunner.class)
public class WindowedCountWithClassifierVerticleTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowedCountWithClassifierVerticleTest.class);
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Vertx,
     * which closeVertx closes again.
     */
    private final Vertx vertx = Vertx.vertx();

    @After
    public void closeVertx(TestContext context) {
        // asyncAssertSuccess keeps the test open until the close completes, and fails the test if
        // the close fails.
        vertx.close(context.asyncAssertSuccess());
    }

    /**
     * The 10 second timeout bounds async.await below, which would otherwise block until the Async
     * is completed.
     */
    @Test(timeout = 10000)
    public void testWindowedCountWithClassifierVerticle(TestContext context) {
        Async async = context.async();
        TestDataWindowedCountWithClassifierVerticle target = new TestDataWindowedCountWithClassifierVerticle();
        VerifyWindowedCountVerticle<WindowedGroupedClassifiedCount> verifier = new VerifyWindowedCountVerticle<>(
                target.getPublishTopic(),
                async,
                d -> {
                    // Expected values come from doTest: ward1's seven messages carry three
                    // distinct values (clean_bed, occupied_bed, unclean_bed) across cam1 and cam2,
                    // while ward2's single message carries one (unclean_bed).
                    if (!checkCount(d, "ward1", 3)) {
                        LOGGER.warn("Failed ward1,3 check");
                        return false;
                    }
                    if (!checkCount(d, "ward2", 1)) {
                        LOGGER.warn("Failed ward2,1 check");
                        return false;
                    }
                    return true;
                },
                o -> o.getId(),
                t -> {
                    try {
                        // A message that cannot be parsed is mapped to null instead of throwing
                        // inside the verifier.
                        return WindowedGroupedClassifiedCount.fromMessage(t);
                    } catch (IOException e) {
                        return null;
                    }
                }
        );
        vertx.deployVerticle(verifier, context.asyncAssertSuccess(tId -> {
            LOGGER.info("Deployed {}", verifier.getClass().getName());
            // The nested deployment fixes the order, so test data is published only after both
            // verticles have deployed successfully.
            vertx.deployVerticle(target, context.asyncAssertSuccess(vID -> {
                LOGGER.info("Deployed {}", target.getClass().getName());
                LOGGER.info("Initiating sending of test messages");
                doTest(target, vertx, context);
                LOGGER.info("All test messages sent");
            }));
        }));
        LOGGER.info("Waiting for test completion...");
        async.await();
        LOGGER.info("Asserting hasMessage: {}", verifier.isVerified());
        context.assertTrue(verifier.isVerified());
    }

    /**
     * Returns true only when the map holds the key, the result's group equals that key and the
     * number of per-classifier counts equals expectedCounts. A null map, an empty map or a missing
     * key each log a warning and return false instead of throwing.
     */
    private boolean checkCount(Map<String, WindowedGroupedClassifiedCount> map, String key, int expectedCounts) {
        LOGGER.debug("Checking received message with: {}, {}", key, expectedCounts);
        if (null == map) {
            LOGGER.warn("map should not be null");
            return false;
        }
        if (map.isEmpty()) {
            LOGGER.warn("map should not be empty");
            return false;
        }
        if (!map.containsKey(key)) {
            LOGGER.warn("map does not contain: {}", key);
            return false;
        }
        WindowedGroupedClassifiedCount wc = map.get(key);
        GroupedClassifiedCount gc = wc.getResult();
        // StringUtils.equals is null-safe, so a null group fails the check instead of throwing.
        if (!StringUtils.equals(key, gc.getGroup())) {
            LOGGER.warn("Group should have been `{}` but was `{}`", key, gc.getGroup());
            return false;
        }
        if (expectedCounts != gc.getCounts().size()) {
            LOGGER.warn("Num classifiers counted should have been `{}` but was `{}`", expectedCounts, gc.getCounts().size());
            return false;
        }
        LOGGER.debug("checkCount PASSED");
        return true;
    }

    private void doTest(TestDataWindowedCountWithClassifierVerticle target, Vertx vertx, TestContext context) {
        // send some messages!
        sendData("ward1", "cam1", "clean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("ward1", "cam1", "clean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("ward1", "cam2", "clean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("ward1", "cam1", "occupied_bed", target.getListenTopic(), vertx.eventBus());
        sendData("ward1", "cam1", "unclean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("ward1", "cam2", "unclean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("ward1", "cam2", "unclean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("ward2", "cam3", "unclean_bed", target.getListenTopic(), vertx.eventBus());
    }

    private void sendData(String id, String subId, String value, String topic, EventBus bus) {
        try {
            // Each message is stamped with the wall clock time at which it is sent.
            Object obj = TestObject2.create(id, subId, value, System.currentTimeMillis());
            ObjectMapper objectMapper = new ObjectMapper();
            String msg = objectMapper.writeValueAsString(obj);
            LOGGER.info("Publishing Test Message to `{}` - {}", topic, msg);
            bus.publish(topic, msg);
        } catch (Exception ex) {
            LOGGER.error("Fail to publish", ex);
        }
    }

}
