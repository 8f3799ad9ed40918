/*
 * Ties the generic result builder to WindowedDoubleResult: getInstance supplies that class, so the
 * cast in build holds.
 */
package com.pelvevia.vertx.analytics;

class WindowedDoubleResultBuilder<B extends WindowedDoubleResultBuilder<B>> extends WindowedResultBuilder<Double, B> {
    @Override
    final B self() {
        return (B) this;
    }

    @Override
    protected WindowedDoubleResult getInstance() {
        return new WindowedDoubleResult();
    }

    @Override
    public WindowedDoubleResult build() {
        return (WindowedDoubleResult) super.build();
    }
}
