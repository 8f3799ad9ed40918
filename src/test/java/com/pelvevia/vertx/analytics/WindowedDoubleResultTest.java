/*
 * Checks that WindowedDoubleResult's builder stores each field unchanged, and that an instance
 * written by Jackson is rebuilt field for field by fromMessage.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WindowedDoubleResultTest {

    /**
     * setUp rebuilds this before each test, so the tests share no state.
     */
    WindowedDoubleResult target = null;
    
    @Before
    public void setUp() {
        // The window values agree with each other: 2084 minus 100 gives the 1984 ms duration,
        // though the tests only compare each value as given.
        target = WindowedDoubleResult.builder()
            .withId("objId")
            .withResult(311.0)
            .withCreateEpoch(420L)
            .withType("test metric")
            .withWindowDurationMillis(1984L)
            .withWindowStartEpoch(100L)
            .withWindowEndEpoch(2084L)
            .build();                
    }
    
    @Test
    public void testGetters() {
        Assert.assertEquals("objId", target.getId());
        // Boxing the expected value selects assertEquals on objects, which needs no delta for a
        // double.
        Assert.assertEquals(Double.valueOf(311.0), target.getResult());
        Assert.assertEquals(420L, target.getCreateEpoch());
        Assert.assertEquals("test metric", target.getType());
        Assert.assertEquals(1984L, target.getWindowDurationMillis());
        Assert.assertEquals(100L, target.getWindowStartEpoch());
        Assert.assertEquals(2084L, target.getWindowEndEpoch());
    }
    
    @Test
    public void testFromMessage() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The message is written by a default ObjectMapper, so fromMessage must accept JSON in the
        // shape Jackson produces from this object.
        String msg = mapper.writeValueAsString(target);
        WindowedDoubleResult reconstituted = WindowedDoubleResult.fromMessage(msg);
        Assert.assertEquals(target.getId(), reconstituted.getId());
        Assert.assertEquals(target.getResult(), reconstituted.getResult());
        Assert.assertEquals(target.getWindowDurationMillis(), reconstituted.getWindowDurationMillis());
        Assert.assertEquals(target.getCreateEpoch(), reconstituted.getCreateEpoch());
        Assert.assertEquals(target.getWindowStartEpoch(), reconstituted.getWindowStartEpoch());
        Assert.assertEquals(target.getWindowEndEpoch(), reconstituted.getWindowEndEpoch());
        Assert.assertEquals(target.getType(), reconstituted.getType());
    }
}
