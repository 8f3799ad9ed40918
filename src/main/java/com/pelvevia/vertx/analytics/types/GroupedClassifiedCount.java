/*
 * Holds ClassifiedCount values keyed by string under a group name and can only be built through
 * the nested Builder. toString embeds the map's own text, and hashCode derives from that text.
 */
package com.pelvevia.vertx.analytics.types;

import java.util.Map;

public class GroupedClassifiedCount {
    private Map<String, ClassifiedCount> counts;
    private String group;

    private GroupedClassifiedCount() {
        // intentionally private constructor, use builder
    }

    public String getGroup() {
        return group;
    }

    public Map<String, ClassifiedCount> getCounts() {
        return counts;
    }

    @Override
    public String toString() {
        return String.format("GroupedClassifiedCount<%s,%s>", group, counts);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public static class Builder {
        private GroupedClassifiedCount inst;

        {
            inst = new GroupedClassifiedCount();
        }

        public Builder withCounts(Map<String, ClassifiedCount> counts) {
            inst.counts = counts;
            return this;
        }

        public Builder withGroup(String group) {
            inst.group = group;
            return this;
        }

        public GroupedClassifiedCount build() {
            // Hands over the current instance and starts a fresh one, so later with calls on this
            // builder never alter objects already built. The counts map is kept by reference, not
            // copied.
            GroupedClassifiedCount built = inst;

            // reset
            inst = new GroupedClassifiedCount();

            return built;
        }
    }
}
