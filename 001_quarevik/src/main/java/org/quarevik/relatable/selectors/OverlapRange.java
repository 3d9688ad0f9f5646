/*
 * An object matches this interval rule when its span overlaps the query span. Indexed lookup asks
 * the interval index for overlapping entries directly.
 */
package org.quarevik.relatable.selectors;

import java.util.Collection;

import org.quarevik.relatable.index.IntervalRelateIndex;
import org.quarevik.relatable.util.Span;

public class OverlapRange<V extends Comparable<? super V>> implements IntervalRange<V> {
    @Override
    public boolean matches(Span<V> objectSpan, Span<V> querySpan) {
        return objectSpan.overlaps(querySpan);
    }

    @Override
    public <T> Collection<T> gatherMatches(IntervalRelateIndex<T, V> intervalIndex, Span<V> querySpan) {
        return intervalIndex.findOverlapping(querySpan);
    }
}
