/*
 * Unit checks for WindowedAverage. setUp builds one instance through its Builder, testGetters
 * reads each field back, and testFromMessage serialises the instance with Jackson, rebuilds it
 * with fromMessage and compares every field.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WindowedAverageTest {

    WindowedAverage target = null;

    @Before
    public void setUp() {
        // Each field gets a distinct value, so a swapped getter or property fails an assertion;
        // the end 2084 equals the start 100 plus the duration 1984.
        target =  new WindowedAverage.Builder()
                .withId("objId")
                .withAverage(311.0)
                .withCreateEpoch(420)
                .withType("test metric")
                .withWindowDurationMillis(1984)
                .withWindowStartEpoch(100)
                .withWindowEndEpoch(2084)
                .build();
    }

    @Test
    public void testGetters() {
        Assert.assertEquals("objId", target.getId());
        // Double.valueOf matches the boxed Double that getAverage returns, so the Object overload
        // of assertEquals compares by equals instead of needing a delta.
        Assert.assertEquals(Double.valueOf(311.0), target.getAverage());
        Assert.assertEquals(420, target.getCreateEpoch());
        Assert.assertEquals("test metric",target.getType());
        Assert.assertEquals(1984, target.getWindowDurationMillis());
        Assert.assertEquals(100, target.getWindowStartEpoch());
        Assert.assertEquals(2084, target.getWindowEndEpoch());
    }

    @Test
    public void testFromMessage() throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        // The JSON is produced from the getters, so the round trip holds only if fromMessage reads
        // back the same property names.
        String msg = mapper.writeValueAsString(target);

        WindowedAverage reconstituted = WindowedAverage.fromMessage(msg);

        Assert.assertEquals(target.getId(), reconstituted.getId());
        Assert.assertEquals(target.getAverage(), reconstituted.getAverage());
        Assert.assertEquals(target.getWindowDurationMillis(), reconstituted.getWindowDurationMillis());
        Assert.assertEquals(target.getCreateEpoch(), reconstituted.getCreateEpoch());
        Assert.assertEquals(target.getWindowStartEpoch(), reconstituted.getWindowStartEpoch());
        Assert.assertEquals(target.getWindowEndEpoch(), reconstituted.getWindowEndEpoch());
        Assert.assertEquals(target.getType(), reconstituted.getType());
    }
}
