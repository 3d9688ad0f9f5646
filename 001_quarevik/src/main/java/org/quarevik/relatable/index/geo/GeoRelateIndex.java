/*
 * Declares an index whose objects can be found by geographic box overlap.
 */
package org.quarevik.relatable.index.geo;

import java.util.List;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.util.GeoSpan;

public interface GeoRelateIndex<T> extends RelateIndex<T> {
	List<T> findOverlapping(GeoSpan queryBox);
}
