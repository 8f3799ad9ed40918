/*
 * Windowed count-with-classifier verticle for TestObject2, passing fixed topics and settings and
 * using each item's createEpoch as its time.
 */
package com.pelvevia.vertx.analytics;

class TestDataWindowedCountWithClassifierVerticle extends WindowedCountWithClassifierVerticle<TestObject2> {
    TestDataWindowedCountWithClassifierVerticle() {
        super("raw-counted-classifier", "counted-classifier",
                "counted-classifed-test-data",
                10000, 500, TestObject2::getCreateEpoch);
    }
}
