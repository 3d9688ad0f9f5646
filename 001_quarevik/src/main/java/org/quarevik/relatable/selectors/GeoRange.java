package org.quarevik.relatable.selectors;

import java.util.Collection;

import org.quarevik.relatable.index.geo.GeoRelateIndex;
import org.quarevik.relatable.util.GeoSpan;

/**
 * Geographic range operation selecting objects by their bounding-box
 * relationship to a query {@link GeoSpan}.
 */
public interface GeoRange {

    /**
     * For any query box, matches and gatherMatches must select the same objects.
     */
    boolean matches(GeoSpan objectBox, GeoSpan queryBox);

    <T> Collection<T> gatherMatches(GeoRelateIndex<T> index, GeoSpan queryBox);
}
