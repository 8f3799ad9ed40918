/*
 * Test payload like TestObject plus a second identifier stored as cameraId; it is the item type of
 * the classifier count verticle.
 */
package com.pelvevia.vertx.analytics;

import com.pelvevia.vertx.analytics.interfaces.StringValueContainer;

class TestObject2 implements StringValueContainer {

    private String id;
    private String cameraId;
    private String value;
    private long createEpoch;

    @Override public String getValue() { return this.value; }
    public String getId() { return this.id; }
    public String getCameraId() { return this.cameraId; }
    public long getCreateEpoch() { return this.createEpoch; }

    /**
     * Unlike TestObject, the caller supplies the id, and subId is stored in cameraId.
     */
    static TestObject2 create(String id, String subId, String value, long epoch) {
        TestObject2 it = new TestObject2();
        it.id = id;
        it.cameraId = subId;
        it.value = value;
        it.createEpoch = epoch;
        return it;
    }
}
