/*
 * A two-sided range whose ends are independently inclusive or exclusive. includes tests the lower
 * end first and only then the upper. gatherMatches takes the matching slice of a sorted bucket map
 * and flattens its lists in key order.
 */
package org.quarevik.relatable.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class WithinRange<R extends Comparable<R>>  implements BoundedScalarRange<R> {

    private final R lowValue;
    private final R highValue;
    private final boolean lowInclusive;
    private final boolean highInclusive;

    public WithinRange(R lowValue, R highValue, boolean lowInclusive, boolean highInclusive) {
        this.lowValue = lowValue;
        this.highValue = highValue;
        this.lowInclusive = lowInclusive;
        this.highInclusive = highInclusive;
    }

    public WithinRange(R low, R high) {
        // The default is half-open [low, high): for example, WithinRange(1, 5) includes 1 through
        // 4 but excludes 5.
        this(low, high, true, false);
    }

    public boolean includes(R value) {
        int lowCompare = value.compareTo(lowValue);
        // When the lower test fails, the method returns early and never compares against
        // highValue.
        boolean lowPart = lowInclusive ? lowCompare >= 0 : lowCompare > 0;

        if (!lowPart) {
            return false;
        }

        int highCompare = value.compareTo(highValue);
        return highInclusive ? highCompare <=  0 : highCompare < 0;
    }

    public <T> Collection<T> gatherMatches(TreeMap<R, List<T>> scalarSet) {
        // TreeMap.subMap throws IllegalArgumentException when lowValue is greater than highValue.
        // For bounds 2 inclusive to 4 exclusive over keys 1, 2, 3, 4, it yields the buckets for 2
        // and 3.
        NavigableMap<R, List<T>> subset = scalarSet.subMap(lowValue, lowInclusive, highValue, highInclusive);
        List<T> collected = new ArrayList<T>();
        subset.values().forEach((v) -> {collected.addAll(v);});
        return collected;
    }

    public R lowerBound() {
        return lowValue;
    }

    public R upperBound() {
        return highValue;
    }

    public boolean lowerInclusive() {
        return lowInclusive;
    }

    public boolean upperInclusive() {
        return highInclusive;
    }
}
