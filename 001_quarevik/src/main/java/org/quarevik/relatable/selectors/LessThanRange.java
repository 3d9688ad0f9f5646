/*
 * A strict upper-bound range with no lower bound: a value is included only when it compares below
 * the stored limit.
 */
package org.quarevik.relatable.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LessThanRange<R extends Comparable<R>> implements BoundedScalarRange<R> {
    private final R value;

    public LessThanRange(R value) {
        this.value = value;
    }

    public boolean includes(R value) {
        return value.compareTo(this.value) < 0;
    }

    public <T> Collection<T> gatherMatches(TreeMap<R, List<T>> scalarSet) {
        Iterator<Map.Entry<R, List<T>>> entryIt = scalarSet.entrySet().iterator();
        List<T> collected = new ArrayList<>();
        while (entryIt.hasNext()) {
            Map.Entry<R, List<T>> next = entryIt.next();
            // Entries come in ascending key order, so the first key at or above the limit ends the
            // scan. For example, limit 5 over keys 1, 3, 5, 8 collects the buckets for 1 and 3 and
            // stops at 5.
            if (next.getKey().compareTo(this.value) >= 0) {
                return collected;
            }
            collected.addAll(next.getValue());
        }
        return collected;
    }

    @Override
    public R lowerBound() {
        // null stands for the absent lower bound.
        return null;
    }

    @Override
    public R upperBound() {
        return value;
    }

    @Override
    public boolean lowerInclusive() {
        return false;
    }

    @Override
    public boolean upperInclusive() {
        return false;
    }
}
