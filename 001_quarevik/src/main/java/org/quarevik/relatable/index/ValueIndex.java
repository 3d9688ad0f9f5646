/*
 * Keeps objects in per-key lists held by a ValueMap, with the key computed by the filter function.
 * The constructor's boxed flag picks which implementation holds the lists. A null key, or a filter
 * that throws, leaves the object out. Lookups take their key from the selector's supplier.
 */
package org.quarevik.relatable.index;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.selectors.Selector;

public class ValueIndex<T, R>  implements RelateIndex<T>, Serializable {

    private static final long serialVersionUID = 1L;
    private final Function<T, R> filter;
    private ValueMap<T, R> values;

    public ValueIndex(Function<T, R> filter) {
        this(filter, false);
    }

    public ValueIndex(Function<T, R> filter, boolean boxed) {
        this.filter = filter;
        // A true value uses BoxedIndexedValues; a false value uses IndexedValues.
        values = boxed ? new BoxedIndexedValues<>() : new IndexedValues<>();
    }

    private ValueIndex() {
        this.filter = null;
    }

    @Override
    public void indexAll(Iterable<T> objects) {
        objects.forEach(o -> {
            R key = applyFilterFunction(o);
            if (key != null) {
                values.index(key, o);
            }
        });
    }

    private R applyFilterFunction(T o) {
        try {
            // Only Exception is caught, so any Error still propagates.
            return filter.apply(o);
        } catch (Exception e) { // a failing filter leaves the object unindexed
            return null;
        }
    }

    @Override
    public void indexObj(T obj) {
        R key = applyFilterFunction(obj);
        if (key != null) {
            values.index(key, obj);
        }
    }

    @Override
    public void reindexObj(T prev, T obj) {
        R prevKey = applyFilterFunction(prev);
        R newKey = applyFilterFunction(obj);
        // Runs when either key is non-null; deindexObj and indexObj each skip a null key.
        if (prevKey != null || newKey != null) {
            deindexObj(prev);
            indexObj(obj);
        }
    }

    @Override
    public Collection<T> filterWith(Selector<T> select) {
        // The selector must implement Supplier, and its value is cast to R without a check.
        List<T> list = values.get((R) ((Supplier<?>) select).get());
        if (list == null) {
            // An unknown key yields an empty list rather than null.
            return Collections.emptyList();
        }
        return list;
    }

    @Override
    public void deindexObj(T obj) {
        R key = applyFilterFunction(obj);
        if (key != null) {
            List<T> list = values.get(key);
            if (list != null) {
                list.remove(obj);
                if (list.isEmpty()) {
                    // Dropping an emptied key mirrors the rule in ScalarIndex.
                    values.deindex(key);
                }
            }
        }
    }

}
