/*
 * Collects event fields, and build copies them into a new instance from getInstance, which
 * subclasses override to return their own result class. The self-typed parameter B lets each with
 * method return the subclass's builder for chaining.
 */
package com.pelvevia.vertx.analytics;

abstract class WindowedResultBuilder<T, B extends WindowedResultBuilder<T, B>> {
    abstract B self();
    private T result;
    private String id;
    private String type;
    private long createEpoch;
    private long windowStartEpoch;
    private long windowEndEpoch;
    private long windowDurationMillis;
    public B withResult(T result) {
        this.result = result;
        return self();
    }
    public B withId(String val) {
        this.id = val;
        return self();
    }

    public B withType(String val) {
        this.type = val;
        return self();
    }
    public B withCreateEpoch(long val) {
        this.createEpoch = val;
        return self();
    }

    public B withWindowStartEpoch(long val) {
        this.windowStartEpoch = val;
        return self();
    }

    public B withWindowEndEpoch(long val) {
        this.windowEndEpoch = val;
        return self();
    }

    public B withWindowDurationMillis(long val) {
        this.windowDurationMillis = val;
        return self();
    }

    protected WindowedResult<T> getInstance() {
        return new WindowedResult<T>();
    }

    /**
     * The builder keeps its values after building, so repeated builds give separate instances with
     * equal fields. The id goes through Event.setId, so build throws IllegalArgumentException when
     * withId was never called or was given an empty string.
     */
    protected WindowedResult<T> build() {
        WindowedResult<T> o = getInstance();
        o.setResult(this.result);
        o.setId(this.id);
        o.setType(this.type);
        o.setCreateEpoch(this.createEpoch);
        o.setWindowStartEpoch(this.windowStartEpoch);
        o.setWindowEndEpoch(this.windowEndEpoch);
        o.setWindowDurationMillis(this.windowDurationMillis);
        return o;
    }

}
