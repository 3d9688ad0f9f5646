/*
 * Multi-map from a key value to the objects indexed under it, where each list is a BoxedList
 * created on the key's first use.
 */
package org.quarevik.relatable.index;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quarevik.core.databox.best.BoxedList;

public class BoxedIndexedValues<T, R> implements ValueMap<T, R>, Serializable {


    private static final long serialVersionUID = 1L;
    private final Map<R, List<T>> index;

    public BoxedIndexedValues() {
        this.index = new HashMap<>();
    }

    @Override
    public List<T> get(R value) {
        return index.get(value);
    }

    @Override
    public void index(R key, T o) {
        index.computeIfAbsent(key, k -> new BoxedList<>()).add(o);
    }

    @Override
    public void deindex(R key) {
        // Drops the key with all its objects, so get then returns null for it.
        index.remove(key);
    }
}
