/*
 * Tests that WindowedGroupedClassifiedCount keeps what its builder was given. setUp runs before
 * each test and builds a fresh target under group "311" with a two-entry count map. testGetters
 * reads that object directly. testFromMessage writes it to a JSON string and rebuilds it with
 * fromMessage, then checks that the fields survive.
 */
package com.pelvevia.vertx.analytics;

import com.pelvevia.vertx.analytics.types.ClassifiedCount;
import com.pelvevia.vertx.analytics.types.GroupedClassifiedCount;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WindowedGroupedClassifiedCountTest {

    /**
     * setUp reassigns this before every test, so neither test can see changes made by the other.
     */
    WindowedGroupedClassifiedCount target = null;
    
    @Before
    public void setUp() {
        // TreeMap keeps classifiers in key order. The two counts differ, 8 and 5.
        Map<String, ClassifiedCount> counts = new TreeMap<>();
        counts.put("albums", new ClassifiedCount("albums", 8l));
        counts.put("members", new ClassifiedCount("members", 5l));

        GroupedClassifiedCount gcc = new GroupedClassifiedCount.Builder()
            .withGroup("311")
            .withCounts(counts)
            .build();
        
        // Window values match the other result tests: start 100 plus duration 1984 gives end 2084.
        target = WindowedGroupedClassifiedCount.builder()
            .withId("objId")
            .withResult(gcc)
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
        Assert.assertEquals(420L, target.getCreateEpoch());
        Assert.assertEquals("test metric", target.getType());
        Assert.assertEquals(1984L, target.getWindowDurationMillis());
        Assert.assertEquals(100L, target.getWindowStartEpoch());
        Assert.assertEquals(2084L, target.getWindowEndEpoch());
        // instanceof is false for null, so this also fails when the builder drops the result.
        Assert.assertTrue(target.getResult() instanceof GroupedClassifiedCount);
        Assert.assertEquals("311", target.getResult().getGroup());
    }
    
    @Test
    public void testFromMessage() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // A plain ObjectMapper does the writing, so fromMessage is tested against the JSON a
        // default mapper gives. The verticle test publishes its messages the same way.
        String msg = mapper.writeValueAsString(target);
        // fromMessage must rebuild the result as a GroupedClassifiedCount, or getGroup below
        // throws. Only the group is compared, not the counts map.
        WindowedGroupedClassifiedCount reconstituted = WindowedGroupedClassifiedCount.fromMessage(msg);
        Assert.assertEquals(target.getId(), reconstituted.getId());
        Assert.assertEquals(target.getResult().getGroup(), reconstituted.getResult().getGroup());
        Assert.assertEquals(target.getWindowDurationMillis(), reconstituted.getWindowDurationMillis());
        Assert.assertEquals(target.getCreateEpoch(), reconstituted.getCreateEpoch());
        Assert.assertEquals(target.getWindowStartEpoch(), reconstituted.getWindowStartEpoch());
        Assert.assertEquals(target.getWindowEndEpoch(), reconstituted.getWindowEndEpoch());
        // The type string holds a space. This checks that it comes back from JSON unchanged.
        Assert.assertEquals(target.getType(), reconstituted.getType());
    }
}
