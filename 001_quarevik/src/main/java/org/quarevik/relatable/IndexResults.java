/*
 * Carries one candidate's outcome from index calculation: its selector, its index if any, and the
 * objects it found.
 */
package org.quarevik.relatable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;

/**
 * Vessel to return results from what is returned from the calculation of index
 */
public class IndexResults<T> {

    private final RelateIndex<T> index;
    private final Selector<T> selector;
    private final Collection<T> results;

    public IndexResults(RelateIndex<T> index, Selector<T> selector, Collection<T> results) {
        this.index = index;
        this.selector = selector;
        this.results = results;
    }

    /**
     * Returns -1 when no results were computed, so callers can tell a candidate that was not
     * evaluated from an empty result.
     */
    public int size() {
        return results != null ? results.size() : -1;
    }

    public RelateIndex<T> getIndex() {
        return index;
    }

    public Selector<T> getSelector() {
        return selector;
    }

    public Collection<T> getResults() {
        return results;
    }

    /**
     * Builds a fresh index from the selector instead of reusing the stored one.
     */
    public KeyAndIndex<T> createKeyAndIndex() {
        return new KeyAndIndex<>(selector, selector.createIndex());
    }

    /**
     * Returns the given selectors this one does not contain, in input order, so the results can be
     * filtered further.
     */
    public List<Selector<T>> filterRemainingSelectors(SingleSelector<T>[] selectors) {
        LinkedList<Selector<T>> remaining = new LinkedList<>();
        for (SingleSelector<T> s : selectors) {
            if (!selector.containsSelector(s)) {
                remaining.add(s);
            }
        }
        return remaining;
    }
}
