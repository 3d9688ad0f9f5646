package org.quarevik.relatable;

import java.util.Collection;

import org.quarevik.relatable.selectors.Selector;

/**
 * Self contained relate index with its respective key
 *
 * @param <T> The relatable Object
 */
public record KeyAndIndex<T> (Selector<T> select, RelateIndex<T> index) {
    /**
     * Allow the index to index the referenced Objects
     */
    public void indexAll(Iterable<T> objects) {
        index.indexAll(objects);
    }

    /**
     * Return Matched Objects for referenced index and Selector
     * @return matched results from selector and index
     */
    public Collection<T> getResults() {
        return index.filterWith(select);
    }

    /**
     * Exposes the selector's order, so the pair is ranked like its selector.
     */
    public int order() {
        return select.order();
    }
}
