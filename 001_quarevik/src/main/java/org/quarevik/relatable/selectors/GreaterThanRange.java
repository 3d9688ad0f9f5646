/*
 * Lower-bounded scalar range with no upper bound; inclusivity defaults to true.
 */
package org.quarevik.relatable.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GreaterThanRange<R  extends Comparable<R>> implements BoundedScalarRange<R> {

    private final R value;
    private final boolean inclusive;

    public GreaterThanRange(R value) {
        this.value = value;
        this.inclusive = true;
    }

    public GreaterThanRange(R value, boolean inclusive) {
        this.value = value;
        this.inclusive = inclusive;
    }

    @Override
    public boolean includes(R value) {
        int cmp = value.compareTo(this.value);
        // cmp compares the candidate to the bound, so 5 against a bound of 5 passes only when
        // inclusive.
        return inclusive ? cmp >= 0 : cmp > 0;
    }

    @Override
    public <T> Collection<T> gatherMatches(TreeMap<R, List<T>> scalarSet) {
        // Walks keys from largest down and stops at the first one below the bound. With keys 1, 3,
        // 5 and bound 3, inclusive collects the lists for 5 then 3 and stops at 1, while exclusive
        // stops at 3. Results come in descending key order.
        Iterator<Map.Entry<R,List<T>>> entryIt = scalarSet.descendingMap().entrySet().iterator();
        List<T> collected = new ArrayList<>();
        while (entryIt.hasNext()) {
            Map.Entry<R,List<T>> next = entryIt.next();
            int cmp = next.getKey().compareTo(this.value);
            if (inclusive ? cmp < 0 : cmp <= 0) {
                return collected;
            }
            collected.addAll(next.getValue());
        }
        return collected;
    }

    @Override
    public R lowerBound() {
        return value;
    }

    @Override
    public R upperBound() {
        // null marks the range as unbounded above, so upperInclusive is ignored.
        return null;
    }

    @Override
    public boolean lowerInclusive() {
        return inclusive;
    }

    @Override
    public boolean upperInclusive() {
        return false;
    }
}
