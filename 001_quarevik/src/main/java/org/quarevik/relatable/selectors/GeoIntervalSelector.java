/*
 * Record holding a key, a box extractor, a relation and a query box; the relation decides
 * matching, and the extractor alone feeds the index.
 */
package org.quarevik.relatable.selectors;

import java.util.function.Function;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.geo.GeoIndex;
import org.quarevik.relatable.keys.SelectionKey1;
import org.quarevik.relatable.util.GeoSpan;

/**
 * A geographic range selector: matches objects whose bounding box has the
 * given relationship to a query {@link GeoSpan}, indexed by a {@link GeoIndex}.
 */
public record GeoIntervalSelector<T>(
        SelectionKey1 filterKey,
        Function<T, GeoSpan> func,
        GeoRange range,
        GeoSpan queryBox) implements SingleSelector<T> {

    public GeoIntervalSelector(String filterName, Function<T, GeoSpan> func,
                               GeoRange range, GeoSpan queryBox) {
        this(new SelectionKey1(filterName), func, range, queryBox);
    }

    @Override
    public boolean matches(T o) {
        // The object's box comes first and the query box second, following GeoRange's argument
        // order.
        return range.matches(func.apply(o), queryBox);
    }

    @Override
    public RelateIndex<T> createIndex() {
        // The index is built from the extractor alone; range and query box aren't passed to it.
        return new GeoIndex<>(func);
    }

    @Override
    public int order() {
        return 1;
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        return this == selector;
    }

    /**
     * Keeps the relation and changes only the box.
     */
    public GeoIntervalSelector<T> withQueryBox(GeoSpan newQueryBox) {
        return new GeoIntervalSelector<>(filterKey, func, range, newQueryBox);
    }

    /**
     * Replaces relation and box together, keeping the key and the extractor.
     */
    public GeoIntervalSelector<T> withRange(GeoRange newRange, GeoSpan newQueryBox) {
        return new GeoIntervalSelector<>(filterKey, func, newRange, newQueryBox);
    }
}
