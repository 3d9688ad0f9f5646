/*
 * Matches objects whose span, taken from each object by func, relates to a fixed query span under
 * a pluggable IntervalRange rule. It also supplies a red-black interval index built on the same
 * extractor, so the rule can be answered from an index instead of a scan. matches applies func and
 * then hands both spans to range.matches. withRange and withQuerySpan return copies that keep the
 * filter key and extractor.
 */
package org.quarevik.relatable.selectors;

import java.util.function.Function;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.RedBlackIntervalIndex;
import org.quarevik.relatable.keys.SelectionKey1;
import org.quarevik.relatable.util.Span;

public record IntervalRangeSelector<T, V extends Comparable<? super V>>  (SelectionKey1 filterKey,
                                                                         Function<T, Span<V>> func, IntervalRange<V> range, Span<V> querySpan
        )  implements SingleSelector<T> {

    public IntervalRangeSelector(String filterName, Function<T, Span<V>> func, IntervalRange<V> range, Span<V> querySpan) {
        this(new SelectionKey1(filterName), func, range, querySpan);
    }

    @Override
    public boolean matches(T o) {
        Span<V> objectSpan = func.apply(o);
        return range.matches(objectSpan, querySpan);
    }

    @Override
    public RelateIndex<T> createIndex() {
        return new RedBlackIntervalIndex<>(func);
    }

    @Override
    public int order() {
        return 1;
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        // This is an identity comparison, so a copy made by withRange or withQuerySpan is a
        // distinct record and does not count as contained.
        return this == selector;
    }

    public IntervalRangeSelector<T, V> withRange(IntervalRange<V> newRange, Span<V> newQuerySpan) {
        return new IntervalRangeSelector<>(filterKey, func, newRange, newQuerySpan);
    }

    public IntervalRangeSelector<T, V> withQuerySpan(Span<V> newQuerySpan) {
        return new IntervalRangeSelector<>(filterKey, func, range, newQuerySpan);
    }
}
