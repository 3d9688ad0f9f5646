package org.quarevik.relatable.index;

import java.util.Collection;

import org.quarevik.relatable.selectors.ScalarRangeSelector;

/**
 * Trie level that answers a scalar range itself. It holds every object of its branch in one
 * ScalarIndex built by the selector.
 */
public class ScalarTriePayloads<T extends Object> implements TrieLevelWithPayloads<T> {

    private ScalarIndex<T, ?> index;
    private ScalarRangeSelector<T, ?> selector;

    public ScalarTriePayloads(ScalarRangeSelector<T, ?> selector) {
        this.selector = selector;
        // createIndex must return a ScalarIndex, or this cast fails.
        index = (ScalarIndex<T, ?>) selector.createIndex();
    }

    @Override
    public TrieLevelWithPayloads<T> getOrAdd(Object key) {
        // No child level is made for the scalar key; add and remove go to the index.
        return this; //skip a level, as the level is consumed in the index
    }

    @Override
    public void add(T value) {
        index.indexObj(value);
    }

    @Override
    public void remove(T obj) {
        index.deindexObj(obj);
    }

    Collection<T> selectPayloads(ScalarRangeSelector<T, ?> select) {
        return index.filterWith(select); //the given selector's range is applied directly, no further checks
    }

    @Override
    public Collection<T> getPayload() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
