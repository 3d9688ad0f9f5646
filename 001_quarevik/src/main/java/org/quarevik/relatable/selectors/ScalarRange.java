/*
 * A range over comparable values: a test for a single value plus a bulk lookup over a sorted map
 * of value buckets.
 */
package org.quarevik.relatable.selectors;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public interface ScalarRange<V extends Comparable<V>> {
    boolean includes(V value);

    <T> Collection<T> gatherMatches(TreeMap<V, List<T>> scalarSet);
}
