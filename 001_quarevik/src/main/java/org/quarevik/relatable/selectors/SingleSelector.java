package org.quarevik.relatable.selectors;

/**
 * Indicates this selector can be approached by an index that supports
 * indexing a single value per object.  Indexes still may not need to
 * index all possible values, but these values can be applied with
 * no intermediary result type.
 */
public sealed interface SingleSelector<T> extends Selector<T>
    permits SingleValueSelector,
            ContainsValueSelector,
            ScalarRangeSelector,
            ContainsTextSelector,
            IntervalRangeSelector,
            GeoIntervalSelector {
}
