package org.quarevik.relatable.util;

/**
 * A closed interval from start() to end(); both ends belong to it, so spans that touch at one
 * point overlap.
 */
public interface Span<V extends Comparable<? super V>> {

    V start();

    V end();

    default boolean overlaps(Span<V> other) {
        return end().compareTo(other.start()) >= 0 && other.end().compareTo(start()) >= 0;
    }

    default boolean isOverlappedBy(Span<V> other) {
        return other.overlaps(this);
    }

    default boolean contains(Span<V> other) {
        return start().compareTo(other.start()) <= 0 && end().compareTo(other.end()) >= 0;
    }

    default boolean isContainedBy(Span<V> other) {
        return other.contains(this);
    }
}
