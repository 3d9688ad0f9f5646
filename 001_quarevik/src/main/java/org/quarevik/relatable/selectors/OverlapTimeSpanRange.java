/*
 * Uses the same overlap test as the plain overlap rule. For indexed lookup, it rebuilds the query
 * as a TimeSpan and goes through RedBlackIntervalIndex.
 */
package org.quarevik.relatable.selectors;

import java.time.LocalDateTime;
import java.util.Collection;

import org.quarevik.relatable.index.IntervalRelateIndex;
import org.quarevik.relatable.index.RedBlackIntervalIndex;
import org.quarevik.relatable.util.Span;
import org.quarevik.relatable.util.TimeSpan;

public class OverlapTimeSpanRange<V extends Comparable<? super V>> implements IntervalRange<V> {
    @Override
    public boolean matches(Span<V> objectSpan, Span<V> querySpan) {
        return objectSpan.overlaps(querySpan);
    }

    @Override
    public <T> Collection<T> gatherMatches(IntervalRelateIndex<T, V> intervalIndex, Span<V> querySpan) {
        // The casts require both query endpoints to be LocalDateTime and the index to be a
        // RedBlackIntervalIndex; otherwise a ClassCastException is thrown.
        TimeSpan ts = new TimeSpan((LocalDateTime) querySpan.start(), (LocalDateTime) querySpan.end());
        return ((RedBlackIntervalIndex)intervalIndex).findOverlapping(ts);
    }
}
