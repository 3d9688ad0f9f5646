package org.quarevik.relatable.selectors;

/**
 * Scalar range that exposes its lower/upper bound and their inclusivity.
 * A {@code null} bound means the range is unbounded on that side.
 */
public interface BoundedScalarRange<V extends Comparable<V>> extends ScalarRange<V> {

    /** lower bound, or {@code null} when unbounded below. */
    V lowerBound();

    /** upper bound, or {@code null} when unbounded above. */
    V upperBound();

    /** whether the lower bound is inclusive (ignored when {@link #lowerBound()} is {@code null}). */
    boolean lowerInclusive();

    /** whether the upper bound is inclusive (ignored when {@link #upperBound()} is {@code null}). */
    boolean upperInclusive();
}
