/*
 * Holds the fields every analytics event carries: an id, a type tag and a creation time in epoch
 * milliseconds. Subclasses fill them through protected setters, and only the id is checked.
 */
package com.pelvevia.vertx.analytics;

import org.apache.commons.lang3.StringUtils;

/**
 * Base analytics event class
 */
public class Event {
    private long createEpoch;
    private String type;
    private String id;

    public String getId() {
        return id;
    }

    /**
     * Rejects null and the empty string with IllegalArgumentException. Type and creation time
     * accept any value.
     */
    protected final void setId(String id) {
        if (StringUtils.isEmpty(id)) throw new IllegalArgumentException("`id` cannot be null or empty");
        this.id = id;
    }

    public long getCreateEpoch() {
        return createEpoch;
    }

    public String getType() {
        return type;
    }

    protected final void setType(String type) {
        this.type = type;
    }

    protected final void setCreateEpoch(long createEpoch) {
        this.createEpoch = createEpoch;
    }

    protected Event() {
    }
}
