package org.quarevik.relatable.selectors;

import java.util.Collection;

import org.quarevik.relatable.index.geo.GeoRelateIndex;
import org.quarevik.relatable.util.GeoSpan;

/**
 * Geographic overlap range: matches objects whose bounding box intersects
 * the query box.
 */
public class GeoOverlapRange implements GeoRange {

    @Override
    public boolean matches(GeoSpan objectBox, GeoSpan queryBox) {
        // The index lookup in gatherMatches must return exactly the objects this test admits.
        return objectBox.overlaps(queryBox);
    }

    @Override
    public <T> Collection<T> gatherMatches(GeoRelateIndex<T> index, GeoSpan queryBox) {
        return index.findOverlapping(queryBox);
    }
}
