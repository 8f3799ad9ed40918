/*
 * Integration tests that run the TestData average verticle on a real Vert.x instance. The first
 * test deploys a verifier on the target's publish topic, then deploys the target, publishes three
 * values and blocks until the verifier sees an average of 40.0. The second test floods the listen
 * topic while the test thread repeatedly counts the target's data stream. The Vertx instance is
 * closed after each test.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(VertxUnitRunner.class)
public class WindowedAverageVerticleTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowedAverageVerticleTest.class);
    private final Vertx vertx = Vertx.vertx();

    @After
    public void closeVertx(TestContext context) {
        // asyncAssertSuccess makes the runner wait for the close to finish and fails the test if
        // closing fails.
        vertx.close(context.asyncAssertSuccess());
    }

    @Test(timeout = 10000)
    public void testWindowedAverageVerticle(TestContext context) {

        Async async = context.async();

        TestDataWindowedAverageVerticle target = new TestDataWindowedAverageVerticle();

        //define verifier, so we can see if it was processed...
        VerifyWindowedAverageVerticle verifier =
                new VerifyWindowedAverageVerticle(target.getPublishTopic(), async,
                    d -> null != d && null != d.getAverage() && d.getAverage() == 40.0);

        // The verifier is deployed first so its consumer is registered before the target can
        // publish a result.
        vertx.deployVerticle(verifier, context.asyncAssertSuccess(tId -> {
            LOGGER.info("Deployed {}", verifier.getClass().getName());
            vertx.deployVerticle(target, context.asyncAssertSuccess(vID -> {
                LOGGER.info("Deployed {}", target.getClass().getName());
                LOGGER.info("Initiating sending of test messages");
                doTest(target, vertx, context);
                LOGGER.info("All test messages sent");
            }));
        }));

        LOGGER.info("Waiting for test completion...");
        // Blocks this thread until the verifier completes the async, or until the 10000 ms timeout
        // fails the test.
        async.await();
        LOGGER.info("Asserting hasMessage: {}", verifier.isVerified());
        context.assertTrue(verifier.isVerified());
    }

    @Test(timeout = 10000)
    public void testDataStreamWhileEventsArrive() {
        TestDataWindowedAverageVerticle target = new TestDataWindowedAverageVerticle();
        // join blocks until deployment finishes, so the target has started before any message is
        // published.
        vertx.deployVerticle(target).toCompletionStage().toCompletableFuture().join();
        // Every message carries value 1 and the same createEpoch, which is read once before the
        // loop.
        String msg = String.format("{\"value\":1,\"createEpoch\":%d}", System.currentTimeMillis());
        for (int i = 0; i < 20000; i++) {
            vertx.eventBus().publish(target.getListenTopic(), msg);
        }
        // The event loop queues the events while this thread streams the window.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            // The count is discarded. The test passes if streaming the data for one second, while
            // messages are being handled, throws nothing within the timeout.
            target.getDataStream().count();
        }
    }

    private void doTest(TestDataWindowedAverageVerticle target, Vertx vertx, TestContext context) {
        sendData(20, target.getListenTopic(), vertx.eventBus());
        sendData(40, target.getListenTopic(), vertx.eventBus());
        sendData(60, target.getListenTopic(), vertx.eventBus());


    }

    private void sendData(long value, String topic, EventBus bus) {
        try{
            // Each value is stamped with the current time as its createEpoch.
            Object obj = TestData.create(value, System.currentTimeMillis());
            ObjectMapper objectMapper = new ObjectMapper();
            String msg = objectMapper.writeValueAsString(obj);
            LOGGER.info("Publishing Test Message to `{}` - {}", topic, msg);
            bus.publish(topic, msg);
        } catch (Exception ex) {
            LOGGER.error("Fail to publish", ex);
        }
    }
}
