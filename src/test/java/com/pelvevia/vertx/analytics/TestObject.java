/*
 * Test payload with an id, a String value and a creation epoch, implementing StringValueContainer
 * so it can be the item type of the windowed count verticle.
 */
package com.pelvevia.vertx.analytics;

import com.pelvevia.vertx.analytics.interfaces.StringValueContainer;

class TestObject implements StringValueContainer {

    private String id;
    private String value;
    private long createEpoch;

    @Override public String getValue() { return this.value; }
    public String getId() { return this.id; }
    public long getCreateEpoch() { return this.createEpoch; }

    /**
     * The id is formatted from the current clock, so two objects made in the same millisecond get
     * the same id.
     */
    static TestObject create(String value, long epoch) {
        TestObject it = new TestObject();
        it.id = String.format("obj-%d", System.currentTimeMillis());
        it.value = value;
        it.createEpoch = epoch;
        return it;
    }
}
