/*
 * Combines any number of selectors into a conjunction: an object matches only when every held
 * selector matches it, and indexing hands the whole list to a TrieIndex. The list is filled by a
 * constructor and then read by matching, key building, indexing and order.
 */
package org.quarevik.relatable.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.TrieIndex;
import org.quarevik.relatable.keys.ComboSelectionKey;
import org.quarevik.relatable.keys.SelectionKey;

public class ComboAndSelector<T>  implements Selector<T> {

    private List<Selector<T>> selectors = new ArrayList<>();

    public ComboAndSelector(Selector<T> one, Selector<T> two) {
        selectors.add(one);
        selectors.add(two);
    }

    @Override
    public String toString() {
        return "ComboAndSelector{selectors=" + selectors + "}";
    }

    /**
     * Accepts a mix of arguments: nulls are skipped, a Selector is added as is, each element of a
     * Collection is cast to Selector, and anything else is cast to a Selector array.
     */
    public ComboAndSelector(Object ...  selectorObjects) {
        for (Object obj : selectorObjects) {
            if (obj == null) {
                continue;
            } else if (obj instanceof Selector sel) {
                selectors.add(sel);
            } else if (obj instanceof Collection col) {
                for (Object colObj : col) {
                    selectors.add((Selector) colObj);
                }
            } else {
                for (Selector sel : (Selector[]) obj) {
                    selectors.add(sel);
                }
            }
        }
    }

    public List<Selector<T>> getSelectors() {
        return selectors;
    }

    @Override
    public boolean matches(T o) {
        // With no selectors nothing can fail, so every object matches.
        if (selectors.stream().anyMatch(sel -> !sel.matches(o))) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public SelectionKey filterKey() {
        return new ComboSelectionKey(selectors
                .stream().map(s -> s.filterKey()).collect(Collectors.toList())
                .toArray(new SelectionKey[]{}));
    }

    @Override
    public RelateIndex<T> createIndex() {
        return new TrieIndex<>(selectors);
    }

    @Override
    public int order() {
        // Order is the count of held selectors, duplicates included.
        return selectors.size();
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        return selectors.contains(selector);
    }
}
