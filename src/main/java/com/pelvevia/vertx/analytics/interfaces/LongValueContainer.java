/*
 * Narrows ValueContainer to a Long value paired with a string id.
 */
package com.pelvevia.vertx.analytics.interfaces;

public interface LongValueContainer extends ValueContainer<Long> {
    @Override
    Long getValue();

    @Override
    String getId();
}
