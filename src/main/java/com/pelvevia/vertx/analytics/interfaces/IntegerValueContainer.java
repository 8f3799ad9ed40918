/*
 * Narrows ValueContainer to an Integer value paired with a string id.
 */
package com.pelvevia.vertx.analytics.interfaces;

public interface IntegerValueContainer extends ValueContainer<Integer> {
    @Override
    Integer getValue();

    @Override
    String getId();
}
