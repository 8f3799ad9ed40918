/*
 * Immutable pair of a class label and a count. Its text form is built lazily and cached, and
 * hashCode is taken from that text, so instances with an equal label and count hash alike.
 */
package com.pelvevia.vertx.analytics.types;

public class ClassifiedCount {
    private String clazz;
    private Long count;
    private String stringRepresentation;

    private ClassifiedCount() {
        // intentionally private constructor
    }

    public ClassifiedCount(String clazz, Long count) {
        this.clazz = clazz;
        this.count = count;
    }

    public String getClazz() {
        return clazz;
    }

    public Long getCount() {
        return count;
    }

    @Override
    public String toString() {
        // The cache stays valid because both fields are set only in the constructor.
        if (null == stringRepresentation) {
            stringRepresentation = String.format("ClassifiedCount<%s,%d>", clazz, count);
        }
        return stringRepresentation;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public static ClassifiedCount create(String clazz, Long count) {
        return new ClassifiedCount(clazz, count);
    }
}
