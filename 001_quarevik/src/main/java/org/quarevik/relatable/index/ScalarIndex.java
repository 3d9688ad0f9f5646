/*
 * Groups objects in a sorted map keyed by a comparable value computed from each object, so that a
 * range selector can collect matches across neighbouring keys. Objects with equal keys share one
 * list, and that list is dropped once it is empty. filterWith passes the whole map to the
 * selector's range.
 */
package org.quarevik.relatable.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.selectors.ScalarRangeSelector;
import org.quarevik.relatable.selectors.Selector;

public class ScalarIndex<T extends Object, R extends Comparable<R>> implements RelateIndex<T>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Sorted by derived key; each list keeps its objects in insertion order, duplicates included.
     */
    private final TreeMap<R, List<T>> scalarSet = new TreeMap<>();
    private final Function<T, R> conversionFunc;

    public ScalarIndex(Function<T, R> conversionFunc) {
        this.conversionFunc = conversionFunc;
    }

    public ScalarIndex() {
        conversionFunc = null;
    }

    @Override
    public void indexAll(Iterable<T> objects) {
        objects.forEach(this::indexObj);
    }

    @Override
    public void indexObj(T obj) {

        scalarSet.computeIfAbsent(conversionFunc.apply(obj), k -> new ArrayList<>())
                .add(obj);
    }

    @Override
    public Collection<T> filterWith(Selector<T> select) {
        // Only a ScalarRangeSelector is accepted; any other selector kind makes this cast throw
        // ClassCastException.
        ScalarRangeSelector scalarSelect = (ScalarRangeSelector) select;
        return scalarSelect.range().gatherMatches(scalarSet);
    }

    @Override
    public void deindexObj(T obj) {
        List<T> list = scalarSet.get(conversionFunc.apply(obj));
        if(list!=null) {
            // Removes only the first equal element, so an object indexed twice needs two deindex
            // calls.
            list.remove(obj);
            if (list.isEmpty()) {
                // Keeps every key in the map paired with a non-empty list.
                scalarSet.remove(conversionFunc.apply(obj));
            }
        }
    }

}
