/*
 * Narrows ValueContainer to a String value paired with a string id.
 */
package com.pelvevia.vertx.analytics.interfaces;

public interface StringValueContainer extends ValueContainer<String> {
    @Override
    String getValue();

    @Override
    String getId();
}
