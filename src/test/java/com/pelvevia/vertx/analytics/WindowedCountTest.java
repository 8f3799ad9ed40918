/*
 * Unit checks for WindowedCount. They cover the getters after building through the Builder, the
 * argument checks in the Builder's with-methods, and a Jackson round trip through fromMessage. The
 * ExpectedException rule makes each validation test pass only when the expected exception type and
 * message occur.
 */
package com.pelvevia.vertx.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class WindowedCountTest {

    WindowedCount target = null;

    @Rule
    public ExpectedException thrown = ExpectedException.none();

    @Before
    public void setUp() {
        // Each field gets a distinct value, and the end 2084 equals the start 100 plus the
        // duration 1984.
        target =  new WindowedCount.Builder()
                .withId("objId")
                .withClassifier("test_object")
                .withCount(311L)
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
        // Long.valueOf matches the boxed Long that getCount returns, so assertEquals compares two
        // objects.
        Assert.assertEquals(Long.valueOf(311L), target.getCount());
        Assert.assertEquals(420, target.getCreateEpoch());
        Assert.assertEquals("test metric",target.getType());
        Assert.assertEquals(1984, target.getWindowDurationMillis());
        Assert.assertEquals(100, target.getWindowStartEpoch());
        Assert.assertEquals(2084, target.getWindowEndEpoch());
    }

    @Test
    public void testClassifierCannotBeNull() {
        thrown.expect(IllegalArgumentException.class);
        thrown.expectMessage("`classifier` cannot be null");

        // No build call follows, so the check must happen inside withClassifier itself.
        new WindowedCount.Builder()
                .withClassifier(null);
    }

    @Test
    public void testIdCannotBeNull() {
        thrown.expect(IllegalArgumentException.class);
        thrown.expectMessage("`id` cannot be null or empty");

        // Null and empty ids are rejected with the same message, as testIdCannotBeEmpty shows.
        new WindowedCount.Builder()
                .withId(null);
    }

    @Test
    public void testIdCannotBeEmpty() {
        thrown.expect(IllegalArgumentException.class);
        thrown.expectMessage("`id` cannot be null or empty");

        new WindowedCount.Builder()
                .withId("");
    }

    @Test
    public void testFromMessage() throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        // The JSON comes from the getters, so the round trip depends on fromMessage reading the
        // same property names.
        String msg = mapper.writeValueAsString(target);

        WindowedCount reconstituted = WindowedCount.fromMessage(msg);

        Assert.assertEquals(target.getId(), reconstituted.getId());
        // Unlike testGetters, this test also covers the classifier.
        Assert.assertEquals(target.getClassifier(), reconstituted.getClassifier());
        Assert.assertEquals(target.getCount(), reconstituted.getCount());
        Assert.assertEquals(target.getWindowDurationMillis(), reconstituted.getWindowDurationMillis());
        Assert.assertEquals(target.getWindowStartEpoch(), reconstituted.getWindowStartEpoch());
        Assert.assertEquals(target.getWindowEndEpoch(), reconstituted.getWindowEndEpoch());
        Assert.assertEquals(target.getCreateEpoch(), reconstituted.getCreateEpoch());
        Assert.assertEquals(target.getType(), reconstituted.getType());
    }
}
