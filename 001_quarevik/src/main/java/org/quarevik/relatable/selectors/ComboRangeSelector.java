/*
 * Pairs an interval selector with extra single-value filters: the combo key is computed once in
 * the constructor, and the index is a FilteringIntervalIndex over the interval function and the
 * filter list.
 */
package org.quarevik.relatable.selectors;

import java.util.Arrays;
import java.util.List;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.FilteringIntervalIndex;
import org.quarevik.relatable.keys.ComboSelectionKey;
import org.quarevik.relatable.keys.SelectionKey;

public class ComboRangeSelector<T, S extends Comparable<S>, V extends Comparable<? super V>> implements Selector<T> {

    private final List<SingleSelector<T>> selectors;
    private final IntervalRangeSelector<T, V> intervalSelector;

    private final SelectionKey comboKey;

    public ComboRangeSelector(IntervalRangeSelector<T, V> intervalSelector, SingleSelector<T>... selectors) {
        // Arrays.asList wraps the varargs array, so the filter list is fixed in size and shares
        // that array.
        this.selectors = Arrays.asList(selectors);
        this.intervalSelector = intervalSelector;

        // One slot more than the filters: slot 0 holds the interval key, and slots 1 to n hold the
        // filter keys in argument order.
        SelectionKey[] keys = new SelectionKey[selectors.length + 1];
        keys[0] = intervalSelector.filterKey();

        for (int i = 0; i < selectors.length; i++) {
            keys[i + 1] = selectors[i].filterKey();
        }
        this.comboKey = new ComboSelectionKey(keys);
    }

    @Override
    public boolean matches(T o) {
        // The filters run before the interval test, and either failure makes the result false.
        return selectors.stream().allMatch(s -> s.matches(o))
                && intervalSelector.matches(o);
    }

    @Override
    public SelectionKey filterKey() {
        return this.comboKey;
    }

    @Override
    public RelateIndex<T> createIndex() {
        return new FilteringIntervalIndex<>(
                intervalSelector.func(),
                selectors
        );
    }

    @Override
    public int order() {
        return intervalSelector.order();
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        return selectors.contains(selector) || this.intervalSelector == selector;
    }

    public IntervalRangeSelector<T, V> getIntervalSelector() {
        return intervalSelector;
    }

    public List<SingleSelector<T>> getAdditionalFilters() {
        return selectors;
    }
}
