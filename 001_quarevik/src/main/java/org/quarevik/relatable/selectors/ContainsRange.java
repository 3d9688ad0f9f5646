/*
 * Interval relation where the object's span must enclose the query span, checked with
 * Span.contains or gathered through the index's findContaining.
 */
package org.quarevik.relatable.selectors;

import java.util.Collection;

import org.quarevik.relatable.index.IntervalRelateIndex;
import org.quarevik.relatable.util.Span;

public class ContainsRange<V extends Comparable<? super V>> implements IntervalRange<V> {

    @Override
    public boolean matches(Span<V> objectSpan, Span<V> querySpan) {
        return objectSpan.contains(querySpan);
    }

    @Override
    public <T> Collection<T> gatherMatches(IntervalRelateIndex<T,V> intervalIndex, Span<V> querySpan) {
        return intervalIndex.findContaining(querySpan);
    }
}
