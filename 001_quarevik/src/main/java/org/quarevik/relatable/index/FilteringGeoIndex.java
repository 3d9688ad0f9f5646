package org.quarevik.relatable.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.quarevik.relatable.index.geo.GeoIndex;
import org.quarevik.relatable.selectors.ComboGeoSelector;
import org.quarevik.relatable.selectors.GeoIntervalSelector;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;
import org.quarevik.relatable.util.GeoSpan;

/**
 * A GeoIndex variant that supports query-time filtering with additional
 * non-geo selectors carried by a {@link ComboGeoSelector}.
 *
 * <p>The spatial query is answered by the underlying GeoIndex and the combo's
 * filters are applied to its results, avoiding the need for materialized
 * intermediate results.
 *
 * @param <T> The type of object being indexed
 */
public class FilteringGeoIndex<T> extends GeoIndex<T> {

    private static final long serialVersionUID = 1L;

    /** Additional filter selectors supplied at construction */
    private final List<SingleSelector<T>> additionalFilters;

    /**
     * Creates a FilteringGeoIndex with additional filters.
     *
     * @param boxExtractor function to extract geo bounding box from objects
     * @param additionalFilters list of non-geo selectors
     */
    public FilteringGeoIndex(
            Function<T, GeoSpan> boxExtractor,
            List<SingleSelector<T>> additionalFilters) {
        super(boxExtractor);
        // Copied so later changes to the caller's list do not reach this index.
        this.additionalFilters = new ArrayList<>(additionalFilters);
    }

    /**
     * Creates a FilteringGeoIndex with no additional filters.
     *
     * @param boxExtractor function to extract geo bounding box from objects
     */
    public FilteringGeoIndex(Function<T, GeoSpan> boxExtractor) {
        super(boxExtractor);
        this.additionalFilters = new ArrayList<>();
    }

    /**
     * Query the index with geo constraints. For a ComboGeoSelector its filters
     * are applied after the spatial query; a plain GeoIntervalSelector is
     * answered by the parent implementation.
     *
     * @param select a GeoIntervalSelector or ComboGeoSelector defining the query
     * @return matching collection of objects
     */
    @Override
    public Collection<T> filterWith(Selector<T> select) {
        // Handle both GeoIntervalSelector and ComboGeoSelector
        if (select instanceof ComboGeoSelector<T> comboGeo) {
            // For a combo, the spatial part alone decides the query box.
            GeoIntervalSelector<T> geoSelect = comboGeo.getGeoSelector();
            // The spatial step runs against this index through the selector's range strategy, not
            // through super.filterWith.
            Collection<T> baseResults = geoSelect.range().gatherMatches(this, geoSelect.queryBox());
            
            // Apply the combo's additional filters
            return baseResults.stream()
                    .filter(obj -> passesAllFilters(obj, comboGeo.getAdditionalFilters()))
                    .collect(Collectors.toList());
        } else if (select instanceof GeoIntervalSelector) {
            // A plain geo selector gets the parent's answer, narrowed by this index's own filters.
            return super.filterWith(select).stream()
                    .filter(obj -> passesAllFilters(obj, additionalFilters))
                    .collect(Collectors.toList());
        } else {
            // Every other selector type is rejected.
            throw new IllegalArgumentException(
                "FilteringGeoIndex can only filter with GeoIntervalSelector or ComboGeoSelector"
            );
        }
    }

    /**
     * Checks if an object passes all given filters.
     * Short-circuits on first failure.
     *
     * @param obj the object to test
     * @param filters list of filters to apply
     * @return true if object passes all filters
     */
    private boolean passesAllFilters(T obj, List<SingleSelector<T>> filters) {
        // An empty filter list passes every object.
        for (SingleSelector<T> filter : filters) {
            if (!filter.matches(obj)) {
                return false; // Early rejection
            }
        }
        return true;
    }

    /**
     * Get the list of additional filters supplied at construction.
     *
     * @return the additional filters
     */
    public List<SingleSelector<T>> getAdditionalFilters() {
        // Returns the internal list itself, so changes made through it affect this index.
        return additionalFilters;
    }
}
