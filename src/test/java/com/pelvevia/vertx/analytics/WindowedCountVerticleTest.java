/*
 * Tests a windowed count verticle end to end over the event bus. A verifier on the target's
 * publish topic gets a parser (WindowedCount.fromMessage), a key function (getId) and a check
 * (checkCount for clean_bed at 2). After both verticles deploy, doTest publishes six JSON test
 * objects to the target's listen topic. The test thread then blocks until the verifier completes
 * the Async or the 10 s timeout fails the test.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(VertxUnitRunner.class)
public class WindowedCountVerticleTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowedCountVerticleTest.class);
    /**
     * Each test instance builds its own Vertx, and closeVertx closes it after every test, so each
     * test starts with no deployments left over.
     */
    private final Vertx vertx = Vertx.vertx();

    @After
    public void closeVertx(TestContext context) {
        vertx.close(context.asyncAssertSuccess());
    }

    @Test(timeout = 10000)
    public void testWindowedCountVerticle(TestContext context) throws Exception {

        // This Async is handed to the verifier. If it is never completed, await blocks until the
        // 10 s timeout fails the test.
        Async async = context.async();

        TestDataWindowedCountVerticle target =
                new TestDataWindowedCountVerticle();

        //define verifier, so we can see if it was processed...
        VerifyWindowedCountVerticle<WindowedCount> verifier =
                new VerifyWindowedCountVerticle<>(target.getPublishTopic(), async,
                        d -> checkCount(d, "clean_bed", 2), //compare
                        o -> o.getId(),//get key
                        t -> {
                            try {
                                return WindowedCount.fromMessage(t);
                            } catch (IOException e) {
                                // An unparsable message becomes null; the key lookup then throws,
                                // and the verifier logs and skips it.
                                return null;
                            }
                        });

        // The verifier is deployed first, so it is listening before any counts are published.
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
        // await blocks only this test thread while deployment and publishing go on in the
        // callbacks, so isVerified is read after the verifier has finished.
        async.await();
        LOGGER.info("Asserting hasMessage: {}", verifier.isVerified());
        context.assertTrue(verifier.isVerified());
    }

    /**
     * Returns false while the key is missing. getCount is unboxed for ==, so a null count throws
     * instead.
     */
    private boolean checkCount(Map<String, WindowedCount> map, String key, int expected) {
        return  null != map
                && !map.isEmpty()
                && map.containsKey(key)
                && expected == map.get(key).getCount();
    }

    /**
     * Expected counts: clean_bed 2, occupied_bed 1, unclean_bed 3; only clean_bed is checked.
     */
    private void doTest(TestDataWindowedCountVerticle target, Vertx vertx, TestContext context) {
        sendData("clean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("clean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("occupied_bed", target.getListenTopic(), vertx.eventBus());
        sendData("unclean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("unclean_bed", target.getListenTopic(), vertx.eventBus());
        sendData("unclean_bed", target.getListenTopic(), vertx.eventBus());
    }

    private void sendData(String value, String topic, EventBus bus) {
        try{
            // Each object takes the current time as its epoch, so the six messages sent back to
            // back carry close timestamps.
            Object obj = TestObject.create(value, System.currentTimeMillis());
            ObjectMapper objectMapper = new ObjectMapper();
            String msg = objectMapper.writeValueAsString(obj);
            LOGGER.info("Publishing Test Message to `{}` - {}", topic, msg);
            // Serialization or publish errors are only logged, so a lost message shows up as a
            // timeout and not as an exception.
            bus.publish(topic, msg);
        } catch (Exception ex) {
            LOGGER.error("Fail to publish", ex);
        }
    }
}
