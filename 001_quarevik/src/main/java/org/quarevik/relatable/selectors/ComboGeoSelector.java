/*
 * Pairs a geographic selector with extra single-value filters: an object matches when its box
 * passes the geo test and every filter passes. The combo key is built once at construction, and
 * the index is a FilteringGeoIndex over the geo function and the same filter list.
 */
package org.quarevik.relatable.selectors;

import java.util.Arrays;
import java.util.List;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.FilteringGeoIndex;
import org.quarevik.relatable.keys.ComboSelectionKey;
import org.quarevik.relatable.keys.SelectionKey;

public class ComboGeoSelector<T> implements Selector<T> {

    private static final long serialVersionUID = 1L;
    private final List<SingleSelector<T>> selectors;
    private final GeoIntervalSelector<T> geoSelector;
    private final SelectionKey comboKey;

    @SafeVarargs
    public ComboGeoSelector(GeoIntervalSelector<T> geoSelector, SingleSelector<T>... selectors) {
        this.selectors = Arrays.asList(selectors);
        this.geoSelector = geoSelector;
        // The key order is fixed: the geo key first, then each filter key in argument order.
        SelectionKey[] keys = new SelectionKey[selectors.length + 1];
        keys[0] = geoSelector.filterKey();

        for (int i = 0; i < selectors.length; i++) {
            keys[i+1] = selectors[i].filterKey();
        }
        this.comboKey = new ComboSelectionKey(keys);
    }

    @Override
    public boolean matches(T o) {
        // The geo test runs first and short-circuits the filters.
        return geoSelector.matches(o) && selectors.stream().allMatch(s -> s.matches(o));
    }

    @Override
    public SelectionKey filterKey() {
        return this.comboKey;
    }

    @Override
    public RelateIndex<T> createIndex() {
        return new FilteringGeoIndex<>(
                geoSelector.func(),
                selectors
        );
    }

    @Override
    public int order() {
        // Order comes from the geo selector alone; adding filters doesn't raise it.
        return geoSelector.order();
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        return selectors.contains(selector) || this.geoSelector == selector;
    }

    public GeoIntervalSelector<T> getGeoSelector() {
        return geoSelector;
    }

    public List<SingleSelector<T>> getAdditionalFilters() {
        return selectors;
    }
}
