/*
 * Test payload holding an id, a Long value and a creation epoch, used as the item type of the
 * windowed average verticle; create fills all three fields and takes the id from the current
 * clock.
 */
package com.pelvevia.vertx.analytics;

import com.pelvevia.vertx.analytics.interfaces.LongValueContainer;

class TestData implements LongValueContainer {

    private String id;
    private long value;
    private long createEpoch;

    /**
     * The primitive field is boxed here, so this never returns null.
     */
    @Override public Long getValue() { return this.value; }
    public String getId() { return this.id; }
    public long getCreateEpoch() { return this.createEpoch; }

    static TestData create(long value, long epoch) {
        TestData it = new TestData();
        it.id = String.format("obj-%d", System.currentTimeMillis());
        it.value = value;
        it.createEpoch = epoch;
        return it;
    }
}
