/*
 * Windowed average verticle for TestData that passes fixed topics and settings to the base
 * constructor, uses createEpoch as each item's time, and turns incoming JSON into TestData with
 * Jackson.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

class TestDataWindowedAverageVerticle extends WindowedAverageVerticle<TestData> {
    TestDataWindowedAverageVerticle() {
        super("raw-averaged", "averaged",
                "averaged-test-data",
                10000, 500, TestData::getCreateEpoch);
    }

    @Override
    protected TestData toInstance(String json) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(json, TestData.class);
    }
}
