/*
 * Matches objects whose extracted comparable value falls inside a ScalarRange, and supplies a
 * ScalarIndex over the same extractor. The bucketable flag is carried through every copy. The
 * shorter constructors set it to false.
 */
package org.quarevik.relatable.selectors;

import java.util.function.Function;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.ScalarIndex;
import org.quarevik.relatable.keys.SelectionKey1;

public record ScalarRangeSelector<T, R extends Comparable<R>> (SelectionKey1 filterKey,
                                                               Function<T, R> func,
                                                               ScalarRange<R> range,
                                                               boolean bucketable)
        implements SingleSelector<T> {

    public ScalarRangeSelector(SelectionKey1 filterKey,
                               Function<T, R> func,
                               ScalarRange<R> range) {
        // Omitting the flag gives a selector that is not bucketable.
        this(filterKey, func, range, false);
    }

    public ScalarRangeSelector(String filterName, Function<T, R> func, ScalarRange<R> range) {
        this(new SelectionKey1(filterName), func, range, false);
    }

    @Override
    public boolean matches(T o) {
        return range.includes(func.apply(o));
    }

    @Override
    public RelateIndex<T> createIndex() {
        return new ScalarIndex<>(func);
    }

    @Override
    public int order() {
        return 1;
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        // This is identity, not record equality: a copy from withRange or asBucketable is not
        // counted as contained, even when equals would say the two records are equal.
        return this == selector;
    }

    public ScalarRangeSelector<T, R> withRange(ScalarRange<R> newRange) {
        // The range is replaced while the key, extractor and bucketable flag are kept.
        return new ScalarRangeSelector<>(filterKey, func, newRange, bucketable);
    }

    /**
     * This returns a new record, since record components are final and cannot be flipped in place.
     */
    public ScalarRangeSelector<T, R> asBucketable() {
        return new ScalarRangeSelector<>(filterKey, func, range, true);
    }
}
