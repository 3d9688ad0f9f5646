package org.quarevik.relatable.selectors;

import java.util.Collection;
import java.util.List;

import org.quarevik.relatable.index.FilteringIntervalIndex;
import org.quarevik.relatable.index.IntervalRelateIndex;
import org.quarevik.relatable.util.Span;

/**
 * Interval-valued operation selecting objects by their span relationship to a
 * query span.
 */
public interface IntervalRange<V extends Comparable<? super V>> {

    /**
     * matches and gatherMatches must select the same objects for a query span.
     */
    boolean matches(Span<V> objectSpan, Span<V> querySpan);

    <T> Collection<T> gatherMatches(IntervalRelateIndex<T,V> intervalIndex, Span<V> querySpan);

    /**
     * Gather matches that also pass the additional filters. For a
     * {@link FilteringIntervalIndex} the filters are applied by the index's own
     * filtering lookup; otherwise falls back to {@link #gatherMatches} and removes
     * the objects that fail any filter.
     */
    @SuppressWarnings("unchecked")
    default <T> Collection<T> gatherMatchesWithFilter(IntervalRelateIndex<T,V> index, Span<V> querySpan,
                                                      List<SingleSelector<T>> additionalFilters) {
        // Only these three range types get a filtering lookup. Any other range falls through to
        // gather-then-filter even on a filtering index.
        if (index instanceof FilteringIntervalIndex<T,V> filteringIndex) {
            if (this instanceof OverlapRange) {
                return filteringIndex.findOverlappingWithFilter(querySpan, additionalFilters);
            } else if (this instanceof ContainedByRange) {
                return filteringIndex.findContainedWithFilter(querySpan, additionalFilters);
            } else if (this instanceof ContainsRange) {
                return filteringIndex.findContainingWithFilter(querySpan, additionalFilters);
            }
        }
        // Plain relationship gather, then filter each object in a separate pass.
        Collection<T> results = gatherMatches(index, querySpan);
        // gatherMatches must return a mutable collection, because the filtering edits it in place.
        results.removeIf(obj -> !passesAllFilters(obj, additionalFilters));
        return results;
    }

    /**
     * An empty filter list passes every object.
     */
    private static <T> boolean passesAllFilters(T obj, List<SingleSelector<T>> filters) {
        for (SingleSelector<T> filter : filters) {
            if (!filter.matches(obj)) {
                return false;
            }
        }
        return true;
    }
}
