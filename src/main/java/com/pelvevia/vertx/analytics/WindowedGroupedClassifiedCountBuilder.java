/*
 * Binds the generic result builder to WindowedGroupedClassifiedCount: self returns this as the
 * caller's builder type for chaining, and getInstance supplies the class that build casts back.
 */
package com.pelvevia.vertx.analytics;

import com.pelvevia.vertx.analytics.types.GroupedClassifiedCount;

class WindowedGroupedClassifiedCountBuilder<B extends WindowedGroupedClassifiedCountBuilder<B>> extends WindowedResultBuilder<GroupedClassifiedCount, B> {
    @Override
    final B self() {
        return (B) this;
    }

    @Override
    protected WindowedGroupedClassifiedCount getInstance() {
        return new WindowedGroupedClassifiedCount();
    }

    @Override
    public WindowedGroupedClassifiedCount build() {
        return (WindowedGroupedClassifiedCount) super.build();
    }
}
