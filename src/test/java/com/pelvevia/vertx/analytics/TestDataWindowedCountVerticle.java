/*
 * Windowed count verticle for TestObject, with fixed topics and settings and createEpoch as each
 * item's time.
 */
package com.pelvevia.vertx.analytics;

class TestDataWindowedCountVerticle extends WindowedCountVerticle<TestObject> {
    TestDataWindowedCountVerticle() {
        super("raw-counted", "counted",
                "counted-test-data",
                10000, 500, TestObject::getCreateEpoch);
    }
}
